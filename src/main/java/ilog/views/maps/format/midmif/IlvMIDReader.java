package ilog.views.maps.format.midmif;

import ilog.views.maps.IlvAttributeInfoProperty;
import ilog.views.maps.IlvFeatureAttribute;
import ilog.views.maps.IlvFeatureAttributeProperty;
import ilog.views.maps.attribute.IlvBooleanAttribute;
import ilog.views.maps.attribute.IlvDoubleAttribute;
import ilog.views.maps.attribute.IlvIntegerAttribute;
import ilog.views.maps.attribute.IlvStringAttribute;
import ilog.views.maps.internalutil.TextFormat;
import ilog.views.util.internal.IlvURLUtil;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * A MID/MIF data reader for plain text MID files<br>
 *
 * Used to read MID files.
 */
public class IlvMIDReader {

    /**
     * One decoder per attribute, indexed like the attributes of attributeInfo.
     */
    private AttributeDecoder[] decoders;

    private IlvAttributeInfoProperty attributeInfo;

    /**
     * Reused for every line: getNextRecord always returns this same object, so the next call
     * overwrites its attributes.
     */
    private IlvFeatureAttributeProperty record;

    /**
     * Holds the raw bytes of the current line without its line terminator, and grows on demand.
     */
    private byte[] buffer;

    private int bufferLength;

    private char separator;

    private String charsetName;

    /**
     * Constructor, uses tab as separator
     * @param midFile MID file name.
     * @param attributeInfo Attribute info. A set of record attributes that are expected in
     * MID file
     * @throws IOException
     */
    public
    IlvMIDReader(String midFile,
                 IlvAttributeInfoProperty attributeInfo) throws IOException {
        // Uses the tab separator and the platform default charset.
        this(midFile, attributeInfo, '\t', null);
    }

    /**
     * Constructor
     * @param midFile MID file name.
     * @param attributeInfo Attribute info. A set of record attributes that are expected in
     * MID file
     * @param separator the MID file separator
     * @param charsetName to indicate which Charset to use to decode strings.
     * If null, the platform default charset is used
     * @throws IOException
     */
    public
    IlvMIDReader(String midFile,
                 IlvAttributeInfoProperty attributeInfo,
                 char separator,
                 String charsetName)throws IOException {
        initialize(new FileInputStream(midFile),
                   attributeInfo,
                   separator,
                   charsetName);
    }

    /**
     * Constructor
     * @param midURL MID URL.
     * @param attributeInfo Attribute info. A set of record attributes that are expected in
     * MID file
     * @param separator the MID file separator
     * @param charsetName to indicate which Charset to use to decode strings.
     * If null, the platform default charset is used
     * @throws IOException
     */
    public
    IlvMIDReader(URL midURL,
                 IlvAttributeInfoProperty attributeInfo,
                 char separator,
                 String charsetName) throws IOException {
        initialize(IlvURLUtil.openStream(midURL),
                   attributeInfo,
                   separator,
                   charsetName);
    }


    /**
     * Need to clean up resources before to disappear
     */
    public void dispose(){
        // Errors from close are ignored, so dispose never throws.
        try{
            if (input!=null){
                input.close();
            }
        }catch(Exception e){
        }
    }

    @Override
    public void finalize(){
        dispose();
    }

    /**
     * Return the attribute information for this MID file
     * @return the attribute information for this MID file
     */
    public IlvAttributeInfoProperty getAttributeInfo(){
        // This is the info given at construction, held by the shared record.
        return (IlvAttributeInfoProperty)record.getInfo();
    }

    /**
     * Return the next record or null if end of file is reached
     * @return the next record, or null at end of file
     * @throws IOException
     */
    public IlvFeatureAttributeProperty getNextRecord() throws IOException{
        // An EOFException here only means that no non-empty line is left, and it becomes the null
        // end marker.
        try{
            readRecord();
        }catch(EOFException e){
            return null;
        }
        return record;
    }

    private InputStream input = null;

    private void initialize(InputStream is,
                            IlvAttributeInfoProperty attributeInfo,
                            char separator,
                            String charsetName){
        this.charsetName = charsetName;
        this.attributeInfo = attributeInfo;
        this.separator = separator;
        this.input = is;
        final int count = attributeInfo.getAttributesCount();
        IlvFeatureAttribute[] attributes = new IlvFeatureAttribute[count];
        this.record = new IlvFeatureAttributeProperty(attributeInfo, attributes);
        this.decoders = new AttributeDecoder[count];
        // Decoders are chosen by exact class equality, so subclasses of the four supported
        // attribute classes are rejected with IllegalArgumentException.
        for (int i = 0; i < count; i ++){
            Class c = attributeInfo.getAttributeClass(i);
            if (c == IlvIntegerAttribute.class){
                decoders[i] = new IntegerAttributeDecoder();
            }else
                if (c == IlvDoubleAttribute.class){
                    decoders[i] = new DoubleAttributeDecoder();
                }else
                    if (c == IlvBooleanAttribute.class){
                        decoders[i] = new BooleanAttributeDecoder();
                    }else
                    if (c == IlvStringAttribute.class){
                        decoders[i] = new StringAttributeDecoder(this.charsetName);
                    }else{
                        throw new IllegalArgumentException("Attribute class "+c+" cannot be produced by this reader");
                    }
        }
    }

    /**
     * Reads one line and decodes its fields into record. Throws EOFException when the stream ends
     * before any byte of a non-empty line.
     */
    private void readRecord() throws IOException {
        if (buffer == null){
            buffer = new byte[100];
        }
        bufferLength = 0;
        int ch = 0;
        // Both CR and LF end a line. A terminator only stops reading once bytes were collected, so
        // empty lines are skipped and CRLF yields one line. A last line without a terminator is
        // still returned when read() reaches -1.
        while (ch != -1){
            ch = input.read();
            if (ch != '\n' && ch != '\r' && ch != -1){
                // Grows the buffer before writing at index bufferLength.
                ensureBufferCapacity(bufferLength);
                buffer[bufferLength] = (byte)ch;
                bufferLength ++;
            }
            if ((ch == '\n' || ch == '\r') && bufferLength != 0) {
                break;
            }
        }
        if (bufferLength == 0){
            throw new EOFException("");
        }
        int position = 0,
            attributeNumber = 0,
            savePosition = 0;
        position = savePosition;
        // The separator is compared as one byte, so only its low 8 bits matter. Multi-byte
        // characters are only decoded later, by the string decoder.
        final byte sep = (byte)separator;
        while (position < bufferLength){
            // A field that starts with a quote is skipped up to the closing quote, so separators
            // inside it do not split the field. An unclosed quote runs to the end of the line.
            if (buffer[position] == '\"'){
                for (position ++;
                     position < bufferLength && buffer[position] != '\"';
                     position ++){
                }
            }
            while (position < bufferLength && buffer[position] != sep){
                position ++;
            }
            // The field spans savePosition up to, but not including, position. An empty field
            // decodes to null and stores a null attribute.
            IlvFeatureAttribute att = this.decoders[attributeNumber].decode(buffer, savePosition, position);
            record.unsafeSetAttribute(attributeNumber, att);
            attributeNumber ++;
            // Steps over the separator. A trailing separator therefore ends the loop on the end of
            // the line, before the empty field after it.
            position ++;
            savePosition = position;
        }
        // The empty last field after a trailing separator reads as null, like any empty field.
        if (position == bufferLength && attributeNumber < attributeInfo.getAttributesCount()) {
            record.unsafeSetAttribute(attributeNumber, null);
            attributeNumber ++;
        }
        if (attributeNumber < attributeInfo.getAttributesCount()){

            throw new IOException("Not enough attributes : " +
                                  attributeNumber +
                                  " attributes found and expected " +
                                  attributeInfo.getAttributesCount());
        }
    }

    /**
     * Example: with a 100-byte buffer, writing index 100 grows it to 200. Only the first
     * bufferLength bytes are copied.
     */
    private void ensureBufferCapacity(int capacity){
        if (buffer.length <= capacity){
            int newCapacity = (2 * buffer.length);
            if (newCapacity <= capacity){
                newCapacity = capacity;
            }
            byte[] newArray = new byte[newCapacity];
            if (bufferLength > 0){
                System.arraycopy(buffer,
                                 0,
                                 newArray,
                                 0,
                                 bufferLength);
            }
            buffer = newArray;
        }
    }

    /**
     * Each decoder returns its same attribute instance on every call, so decoded values live only
     * until the next line is read.
     */
    private abstract class AttributeDecoder {

        /**
         * Decode a MID attribute starting at start and ending before end
         * @param data the text data containing the attribute
         * @param start start of attribute
         * @param end end of attribute
         * @return the decoded attribute, or null if the field is empty
         * @throws IOException
         */
        public abstract
        IlvFeatureAttribute decode(byte[] data,
                                   int start,
                                   int end) throws IOException;
    }

    private class IntegerAttributeDecoder extends AttributeDecoder {

        IlvIntegerAttribute attribute = new IlvIntegerAttribute(0);

        @Override
        public IlvFeatureAttribute decode(byte[] data, int start, int end)
        throws IOException {
            // end is exclusive here while TextFormat takes an inclusive end, hence end - 1. For
            // example, "42" at bytes 3 and 4 arrives as start 3, end 5.
            if (start <= end -1){
                int value = TextFormat.IntValue(data, start, end -1);
                this.attribute.setValue(value);
                return attribute;
            }else{
                return null;
            }
        }
    }

    private class DoubleAttributeDecoder extends AttributeDecoder {

        IlvDoubleAttribute attribute = new IlvDoubleAttribute(0.0);

        @Override
        public IlvFeatureAttribute decode(byte[] data, int start, int end)
        throws IOException{
            if (start <= end -1){
                double value = TextFormat.DoubleValue(data, start, end -1);
                this.attribute.setValue(value);
                return this.attribute;
            }else{
                return null;
            }
        }
    }

    private class BooleanAttributeDecoder extends AttributeDecoder {

        IlvBooleanAttribute attribute = new IlvBooleanAttribute(true);

        Boolean cachedValue = null;

        @Override
        public IlvFeatureAttribute decode(byte[] data,
                           int start,
                           int end) throws IOException {

            if (start <= end - 1){
                // Only the first byte is read: a field starting with T or t is true, anything else
                // is false.
                boolean value = (data[start] == 'T' || data[start] == 't');
                attribute.setValue(value);
                return attribute;
            }else{
                return null;
            }
        }
    }

    private class StringAttributeDecoder extends AttributeDecoder {

        IlvStringAttribute attribute = new IlvStringAttribute();

        String charsetName = null;

        public
        StringAttributeDecoder(String charsetName){
            this.charsetName = charsetName;
        }

        @Override
        public IlvFeatureAttribute decode(byte[] data, int start, int end)
        throws IOException{
            if (start <= end - 1){
                // At most one leading and one trailing quote is removed. A field of "" or a lone
                // quote leaves s > e and sets a null string, not an empty one.
                int s = start, e = end - 1;
                if (data[s] == '\"'){
                    s ++;
                }
                if (data[e] == '\"'){
                    e --;
                }
                if (s <= e){
                    String value = null;
                    if (charsetName != null) {
                        value = new String(data, s, e - s + 1, charsetName);
                    } else {
                        value = new String(data, s, e - s + 1);
                    }
                    attribute.setString(value);
                }else{
                    attribute.setString(null);
                }
                return attribute;
            }else{
                return null;
            }
        }
    }
}
