package ilog.views.maps.format.shapefile;

import ilog.views.maps.IlvAttributeInfoProperty;
import ilog.views.maps.IlvAttributeProperty;
import ilog.views.maps.IlvFeatureAttribute;
import ilog.views.maps.IlvFeatureAttributeProperty;
import ilog.views.maps.attribute.IlvBooleanAttribute;
import ilog.views.maps.attribute.IlvDoubleAttribute;
import ilog.views.maps.attribute.IlvStringAttribute;
import ilog.views.maps.format.IlvMapInput;
import ilog.views.maps.internalutil.IlvByteStringFactory;
import ilog.views.maps.internalutil.IlvCollectedByteStringFactory;
import ilog.views.maps.internalutil.IlvDefaultByteStringFactory;
import ilog.views.maps.internalutil.IlvRandomAccessDataInput;
import ilog.views.maps.internalutil.IlvRandomAccessFile;
import ilog.views.util.internal.IlvURLUtil;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.URL;

/**
 * <code>IlvDBFReader</code> is used to read the attribute table stored in a
 * .dbf file.
 */
public class IlvDBFReader
{
    private IlvRandomAccessDataInput randomAccessInput = null;
    private DataInputStream inputStream = null;
    private DataInput dataInput = null;
    private boolean fromFile;
    private IlvMapInput mapInput = null;

    // The number of records in the table
    private int recordCount;
    // The number of bytes in the header
    private int headerLength;
    // The number of bytes in a record
    private int recordLength;
    // The number of fields in a record
    private int attributeCount;
    // The attribute property
    private IlvFeatureAttributeProperty  attributeProperty;
    // The number of bytes for each field
    private int[] attributeSizes;
    // The names of the fields
    private String[] attributeNames;
    // The reader for each attribute
    private AttributeReader[] readers;
    // The class of each attribute
    private Class[] attributeClasses;
    // Where the records begin in a file
    private long dataStart;

    // The filepointer (used when reading a record)
    private long currentFilePointer;

    // The index of the next record
    private int currentRecord;

    /**
     * Base class for attribute readers - assumes that data in file is 
     * basically a string type : bytes are read and parsed according to format.
     */
    private abstract class AttributeReader
    {
        protected String _attributeName;
        protected int _attributeSize;
        protected Class _attributeClass;
        protected boolean _ignoring;
        protected byte[] _readBytes;

        protected AttributeReader(String attributeName, int attributeSize, 
                                  Class attributeClass)
        {
            _attributeName = attributeName;
            _attributeSize = attributeSize;
            _attributeClass = attributeClass;
            _ignoring = false;
            _readBytes = new byte[attributeSize];
        }

        public final void setIgnoring(boolean ignoring)
        {
            _ignoring = ignoring;
        }

        public final boolean isIgnoring()
        {
            return _ignoring;
        }
        
        public final int getAttributeSize()
        {
            return _attributeSize;
        }
        
        public final byte[] getBuffer() 
        {
            return _readBytes;
        }

        public final Class getAttributeClass()
        {
            return _attributeClass;
        }

        /**
         * The given attribute is reused only when its class is exactly this reader's class;
         * otherwise a new one is created. _readBytes is shared by every call.
         */
        public final IlvFeatureAttribute read(IlvFeatureAttribute attribute)
            throws IOException
        {
            IlvFeatureAttribute att;
            if (attribute != null &&
                attribute.getClass().equals(_attributeClass))
            {
                att = attribute;
            }
            else
            {
                att = getNewAttributeInstance();
            }

            dataInput.readFully(_readBytes, 0, _attributeSize); 
            // lastOffset is inclusive, so a 10-byte field decodes bytes 0 to 9.
            return decodeData(att, _readBytes, 0, _attributeSize - 1);
        }

        public final IlvFeatureAttribute read(IlvFeatureAttribute attribute, 
                                                byte[] byteBuffer, int offset) 
            throws IOException
        {
            IlvFeatureAttribute att;
            if (attribute != null &&
                attribute.getClass().equals(_attributeClass))
            {
                att = attribute;
            }
            else
            {
                att = getNewAttributeInstance();
            }
            // The same inclusive bound applies inside the record buffer. For example, offset 1 and
            // size 10 cover bytes 1 to 10.
            return decodeData(att, byteBuffer, offset, offset + _attributeSize-1);
        }

        protected abstract IlvFeatureAttribute getNewAttributeInstance();

        /**
         * Returns null when the bytes cannot be decoded, and the caller stores that null.
         */
        protected abstract IlvFeatureAttribute decodeData(IlvFeatureAttribute att, byte[] byteBuffer, 
                                                            int offset, int lastOffset) throws IOException;
    }

    /**
     * StringAttribute reader implementation.
     */
    private class StringAttributeReader extends AttributeReader
    {
        private byte[] byteBuffer = null;
        private boolean trimming = false;

        public StringAttributeReader(String attributeName, int length)
        {
            super(attributeName, length, IlvStringAttribute.class);
            byteBuffer = new byte[length + 1]; // null char at end.
            byteBuffer[length] = 0;
        }

        public void setTrimmingStringAttributes(boolean trimming)
        {
            this.trimming = trimming;
        }

        protected IlvFeatureAttribute getNewAttributeInstance()
        {
            return new IlvStringAttribute();
        }

        protected IlvFeatureAttribute decodeData(IlvFeatureAttribute att, byte[] source, 
                                                   int offset, int lastOffset)
            throws IOException
        {
            int l=0;
            String value = null;

            // Trailing spaces and NULs are dropped in both modes; trimming also drops leading
            // ones. For example, "  ab  " at offsets 1 to 6 keeps 3 to 4 when trimming and 1 to 4
            // otherwise.
            if (trimming)
            {
                int end = lastOffset;
                while ((end >= offset) &&
                       ((source[end]==' ')||(source[end]==0)) )
                {
                    end--;
                }
                int start = offset;
                // The scan stops at end. For an all-blank field, end is offset - 1 while start
                // stays at offset.
                while ((start < end) &&
                       ((source[start]==' ')||(source[start]==0)) )
                {
                    start++;
                }
                l = end-start+1;
                if(l <0) l = 0;
                value = stringFactory.getString(source,start,end);
            }
            else
            {
                int end = lastOffset;
                while ((end >= offset) &&
                       ((source[end]==' ')||(source[end]==0)) )
                {
                    end--;
                }
                l = end+1-offset;
                if(l <0) l = 0;
                value = stringFactory.getString(source,offset,end);
            }
            ((IlvStringAttribute) att).setString(value);
            return att;
        }
    }

    /**
     * DoubleAttribute reader implementation.
     */
    private class DoubleAttributeReader extends AttributeReader
    {
        char[] charBuffer = null;

        public DoubleAttributeReader(String attributeName, int length)
        {
            super(attributeName, length, IlvDoubleAttribute.class);
            charBuffer = new char[length];
        }

        protected IlvFeatureAttribute getNewAttributeInstance()
        {
            return new IlvDoubleAttribute(0.0);
        }

        protected IlvFeatureAttribute decodeData(IlvFeatureAttribute att,
                                                   byte[] source, 
                                                   int offset, int lastOffset)
            throws IOException
        {
            char[] value = charBuffer;
            int count = (lastOffset-offset)+1;
            int index = offset;
            // Each byte becomes one char; charBuffer holds exactly the field size.
            for(int s = 0; s < count; s++)
            {
                value[s] = (char)source[index++];
            }
            try
            {
                ((IlvDoubleAttribute) att).setValue(Double.parseDouble(String.valueOf(value)));
                return att;
            }
            catch (NumberFormatException e)
            {
                // An empty, blank or non-numeric field yields null instead of an exception.
                return null;
            }
        }
    }

    /**
     * BooleanAttribute reader implementation.
     */
    private class BooleanAttributeReader extends AttributeReader
    {
        public BooleanAttributeReader(String attributeName, int length)
        {
            super(attributeName, length, IlvBooleanAttribute.class);
        }

        protected IlvFeatureAttribute getNewAttributeInstance()
        {
            return new IlvBooleanAttribute(Boolean.FALSE);
        }

        protected IlvFeatureAttribute decodeData(IlvFeatureAttribute att,
                                                 byte[] source, 
                                                 int offset, int lastOffset)
            throws IOException
        {
            // A zero-size field has no byte to test.
            if (lastOffset < offset)
            {
                return null;
            }
            char value = (char) source[offset];

            IlvBooleanAttribute boolAtt = (IlvBooleanAttribute) att;
            // Only the first byte counts. Any other byte, such as a space or '?', gives null.
            switch(value)
            {
            case 'y':
            case 'Y':
            case 't':
            case 'T':
                boolAtt.setValue(Boolean.TRUE);
                return att;
            case 'n':
            case 'N':
            case 'f':
            case 'F':
                boolAtt.setValue(Boolean.FALSE);
                return att;
            }
            return null;
        }
    }

    /**
     * Creates a <code>IlvDBFReader</code> from a .dbf file on disk.
     * @param file The path to the .dbf file.
     * @exception java.io.IOException if an error occurred while
     * reading the file header.
     */
    public IlvDBFReader(String file) throws IOException
    {
        // Only this constructor keeps a seekable input, so readRecord can seek and getCurrentIndex
        // can use the file position.
        randomAccessInput = new IlvRandomAccessFile(file, "r");
        dataInput = randomAccessInput;
        fromFile = true;
        mapInput = new IlvMapInput(dataInput);
        readHeader();
    }

    /**
     * Creates a <code>IlvDBFReader</code> from a .dbf file located at an URL.
     * @param url The URL of the .dbf file.
     * @exception java.io.IOException if an error occurred while reading the
     * stream.
     */
    public IlvDBFReader(URL url) throws IOException
    {
        inputStream = new DataInputStream(
			new BufferedInputStream(
			    IlvURLUtil.openStream(url)));
        dataInput = inputStream;
        fromFile = false;
        mapInput = new IlvMapInput(dataInput);
        readHeader();
    }

    /**
     * Creates a <code>IlvDBFReader</code> from a .dbf data input.
     * @param input The data input of the .dbf content.
     * @exception java.io.IOException if an error occurred while reading from the
     * stream.
     */
    public IlvDBFReader(DataInput input) throws IOException
    {
        // The caller's input is never closed by dispose. It is treated as a stream even if it
        // could seek.
        dataInput = input;
        fromFile = false;
        mapInput = new IlvMapInput(dataInput);
        readHeader();
    }

    /* String attributes can be trimmed removing spaces at start and end of a record.
     */
    private boolean trimmingStringAttributes = false;

    /**
     * Set whether the string attributes will be trimmed or not (false by default).
     * 
     * @param trimming  Set to <code>true</code> to enable string
     *                  trimming, or set to <code>false</code> to disable string trimming.
     */
    public void setTrimmingStringAttributes(boolean trimming)
    {
        // Pushes the flag to every existing string reader. The early return skips the loop when
        // nothing changes.
        if(trimmingStringAttributes == trimming)
        {
            return;
        }
        trimmingStringAttributes = trimming;
        for (int i = 0; i < readers.length; i++)
        {
            if (readers[i] instanceof StringAttributeReader)
            {
                ((StringAttributeReader) readers[i])
                    .setTrimmingStringAttributes(trimming);
            }
        }
    }
    
    /**
     * Returns true if the string attributes can be trimmed.
     * @return true if the string attributes can be trimmed.
     */
    public boolean isTrimmingStringAttributes() {
        return trimmingStringAttributes;
    }

    /**
     * These initializers run before any constructor body, so a factory exists before the first
     * record is read.
     */
    private String stringEncoding = null;
    private IlvByteStringFactory stringFactory = new IlvDefaultByteStringFactory(stringEncoding);
    private boolean interningStringAttributes = false;

    /**
     * Set whether the string attributes will be interned or not (false by default).
     * 
     * @param interning  Set to <code>true</code> to enable string
     *                  interning, or set to <code>false</code> to disable string interning.
     */
    public void setInterningStringAttributes(boolean interning)
    {
        // Both this setter and setStringEncoding rebuild the factory from the current encoding and
        // interning flag. Only strings decoded afterwards are affected.
        interningStringAttributes = interning;
        if(interningStringAttributes)
        {
            stringFactory = new IlvCollectedByteStringFactory(stringEncoding);
        }
        else
        {
            stringFactory = new IlvDefaultByteStringFactory(stringEncoding);
        }
    }
    
    /**
     * Returns true if the string attributes can be interned.
     * @return true if the string attributes can be interned.
     */
    public boolean isInterningStringAttributes() {
        return interningStringAttributes;
    }

    /**
     * Set the string encoding.
     * 
     * @param encoding encoding used to read strings.
     */
    public void setStringEncoding(String encoding)
    {
        stringEncoding = encoding;
        if(interningStringAttributes)
        {
            stringFactory = new IlvCollectedByteStringFactory(stringEncoding);
        }
        else
        {
            stringFactory = new IlvDefaultByteStringFactory(stringEncoding);
        }
    }
        
    /**
     * Returns the string encoding (<code>null</code> by default).
     * 
     * @return the string encoding.
     */
    public String getStringEncoding() {
        return stringEncoding;
    }

    /**
     * Allows to set read or not read an attribute.
     * @param attributeName The attribute name.
     * @param read If true, this attribute will be loaded.  If false, it will be
     * ignored.
     */
    public void setReadingAttribute(String attributeName, boolean read)
    {
        for (int i = 0; i < readers.length; i++)
        {
            // Names match case-insensitively, and only the first match is changed.
            if (readers[i]._attributeName.equalsIgnoreCase(attributeName))
            {
                readers[i].setIgnoring( ! read);
                return;
            }
        }
        // If we got here, attribute was not found.
        throw new IllegalArgumentException("No such attribute");
    }

    /**
     * Returns if the attribute with the given name is read or not.
     * @param attributeName the name of an attribute.
     */
    public boolean isReadingAttribute(String attributeName)
    {
        for (int i = 0; i < readers.length; i++)
        {
            if (readers[i]._attributeName.equalsIgnoreCase(attributeName))
            {
                return ! readers[i].isIgnoring();
            }
        }
        // If we got here, attribute was not found.
        throw new IllegalArgumentException("No such attribute");
    }

    /**
     * Allows to set read or not read an attribute.
     * @param attributeIndex The attribute index.
     * @param read If true, this attribute will be loaded.  If false, it will be
     * ignored.
     */
    public void setReadingAttribute(int attributeIndex, boolean read)
    {
        // An out-of-range index throws ArrayIndexOutOfBoundsException.
        readers[attributeIndex].setIgnoring( ! read);
    }

    /**
     * Returns if the attribute with the given index is read or not.
     * @param attributeIndex the index of an attribute.
     */
    public boolean isReadingAttribute(int attributeIndex)
    {
        return ! readers[attributeIndex].isIgnoring();
    }

    // Reads the header from the file and intialize the structure arrays
    private void readHeader() throws IOException
    {
        byte[] fieldNameBuffer = new byte[11];

        // Skip past unwanted dbf header bytes.
        dataInput.skipBytes(4);         
        // Header numbers are little-endian. The 16-bit lengths are masked so they read as
        // unsigned, 0 to 65535.
        recordCount = mapInput.readLittleInt();
        headerLength = mapInput.readLittleShort() & 0xFFFF;
        recordLength = mapInput.readLittleShort() & 0xFFFF;
        // Headers too short for the fixed part plus the terminator are rejected, as are records
        // with no room for the deletion flag.
        if (recordCount < 0 || headerLength < 33 || recordLength < 1)
        {
            throw new IOException("Invalid DBF header");
        }
        // A header is 32 fixed bytes, 32 bytes per field descriptor and 1 terminator byte, so a
        // 97-byte header gives (97 - 33) / 32 = 2 fields. Any remainder from the division is
        // dropped.
        attributeCount = (headerLength - 33) / 32;
        attributeSizes = new int[attributeCount];
        dataInput.skipBytes(20);
        attributeNames = new String[attributeCount];
        readers = new AttributeReader[attributeCount];
        attributeClasses = new Class[attributeCount];
        int nameLen = 0;
        for(int i = 0; i < attributeCount; i++)
        {
            dataInput.readFully(fieldNameBuffer, 0, 11); // 11 byte name, null-terminated when shorter.
            // Without a NUL byte, the name uses all 11 bytes.
            nameLen = fieldNameBuffer.length;
            for(int s = 0; s < fieldNameBuffer.length; s++)
            {
                if(fieldNameBuffer[s] == 0)
                {
                    nameLen = s;
                    break;
                }
            }
            // Field names use the platform default charset; stringEncoding applies only to record
            // values.
            attributeNames[i] = new String(fieldNameBuffer,0,nameLen);
            int dataType = dataInput.readByte(); 
            dataInput.skipBytes(4);         // memory address of data
            // The size is read unsigned, so a field is 0 to 255 bytes.
            attributeSizes[i] = dataInput.readUnsignedByte();

            readers[i] = null;
            switch (dataType)
            {
            case 'C':
                readers[i] = new StringAttributeReader(attributeNames[i],
                                                       attributeSizes[i]);
                attributeClasses[i] = IlvStringAttribute.class;
                break;
            case 'N':
            case 'F':
                readers[i] = new DoubleAttributeReader(attributeNames[i],
                                                       attributeSizes[i]);
                attributeClasses[i] = IlvDoubleAttribute.class;
                break;
            case 'L':
                readers[i] = new BooleanAttributeReader(attributeNames[i],
                                                        attributeSizes[i]);
                attributeClasses[i] = IlvBooleanAttribute.class;
                break;
            // Unknown type codes are read as strings, so the field still consumes its bytes.
            default:
                readers[i] = new StringAttributeReader(attributeNames[i],
                                                       attributeSizes[i]);
                attributeClasses[i] = IlvStringAttribute.class;
            }

            // Each field descriptor is 11 + 1 + 4 + 1 + 15 = 32 bytes.
            dataInput.skipBytes(15); // ignore the rest of the field descriptor
        }

        long fieldsLength = 1; // one byte for the deletion flag
        for(int i = 0; i < attributeCount; i++)
        {
            fieldsLength += attributeSizes[i];
        }
        // Field sizes plus the deletion flag must fit in recordLength, so every slice decoded in
        // readRecordData lies inside the record buffer. Extra bytes at the end of a record are
        // read and ignored.
        if (fieldsLength > recordLength)
        {
            throw new IOException("Invalid DBF header");
        }
            
        // Consume the end-of-header marker.
        dataInput.readByte();
        // Skip any remaining header bytes so that records start at headerLength.
        dataInput.skipBytes(headerLength - 33 - 32 * attributeCount);

        // Records start at headerLength, after any bytes following the terminator. Only a file
        // input can report and seek positions, so streams count records instead.
        if(fromFile){
            dataStart = ((IlvRandomAccessDataInput) dataInput).getFilePointer();
            currentFilePointer = dataStart;
            currentRecord = 0;
        } else {
            dataStart = 0;
            currentFilePointer = 0;
            currentRecord = 0;
        }
        boolean[] mask = new boolean[attributeCount];
        for(int ic = 0; ic < attributeCount; ic++)
        {
            mask[ic] = true;
        }
        IlvAttributeInfoProperty info = new IlvAttributeInfoProperty(attributeNames, attributeClasses, mask);
        IlvFeatureAttribute[] attRef = new IlvFeatureAttribute[info.getAttributesCount()];
        // This one property object is returned by every getNextRecord and readRecord call and
        // refilled each time.
        attributeProperty = new IlvFeatureAttributeProperty(info, attRef);
    }

    /**
     * Returns the number of feature records stored in this DBF file.
     * @return The number of feature records stored in this DBF
     * attribute table.
     */
    public final int getRecordCount()
    {
        return recordCount;
    }

    /**
     * Returns the information about the attributes that this database
     * file contains.
     * @return The information about the attributes that this database
     * file contains.
     */
    public final IlvAttributeInfoProperty getAttributeInfo()
    {
        return attributeProperty.getInfo();
    }

    /**
     * Returns the size of an attribute.
     * @return The size of an attribute
     */
    public int getAttributeSize(int index)
    {
        return attributeSizes[index];
    }

    /**
     * Gets the index of the current record.
     * @return The index of the current record.
     */
    public int getCurrentIndex()
    {
        if (fromFile)
        {
            // The index comes from the byte position. For example, dataStart 97, recordLength 21
            // and pointer 160 give (160 - 97) / 21 = 3.
            return (int) ((currentFilePointer - dataStart)/recordLength);
        }
        else
        {
            return currentRecord;
        }
    }

    /**
     * Reads the next record in the file, if any.
     * @return The next record in this DBF file.
     * @exception java.io.IOException if an error occurred while reading
     * the file.
     */
    public IlvFeatureAttributeProperty getNextRecord() throws IOException
    {
        // There is no check against recordCount here. Once fewer than recordLength bytes remain,
        // readFully throws EOFException.
        readRecordData();

        return attributeProperty;
    }

    /**
     * Reads the record with a specified index.
     *
     * @param index The index of the wanted record.
     * @return The record with the specified index.
     * @exception java.io.EOFException if no record is associated
     * with the given index.
     */
    public IlvFeatureAttributeProperty readRecord(int index)
        throws IOException
    {
        // Only the upper bound is checked. Indexes are zero-based, so index == recordCount is
        // already past the end.
        if ( index >= recordCount )
        {
            throw new EOFException("Number of records exceeded");
        }

        // The long cast keeps the offset from overflowing int. For example, index 200000 times
        // recordLength 20000 is 4,000,000,000.
        if(fromFile){
            ((IlvRandomAccessDataInput) dataInput).seek(dataStart + ((long)index * recordLength));
        } else {
            // Streams cannot seek, so the bytes between the current record and the wanted one are
            // skipped, relative to getCurrentIndex().
            int files = (index - getCurrentIndex()) * recordLength;
            if (files < 0)
            {
                throw new IOException("Cannot read a previous record from a stream");
            }
            dataInput.skipBytes(files);
            currentRecord = index;
        }

        readRecordData();

        return attributeProperty;
    }

    private void readRecordData() throws IOException
    {
        // read record chunck then use it in values.
        DataInput ris = this.dataInput;
        byte[] buffer = new byte[recordLength];
        // The whole record is read in one call, so the input advances exactly recordLength bytes
        // even when every field is ignored.
        ris.readFully(buffer);
        // The flag byte is never examined, so records marked deleted are decoded like the others.
        int offset = 1; // skip the deletion flag
        for(int i = 0; i < attributeCount; i++)
        {
            AttributeReader ar = readers[i];
            IlvFeatureAttribute attr = null;
            if(!ar.isIgnoring())
            {
                // The same attribute object is reused and overwritten whenever its class matches,
                // so values from an earlier record change on the next read.
                attr = ar.read(attributeProperty.getAttribute(i),buffer,offset);
            }
            ((IlvAttributeProperty)attributeProperty).unsafeSetValue(i,attr);
            // The offset also advances for ignored fields, which keeps later fields aligned.
            offset += ar.getAttributeSize();
        }

        if(fromFile){
            currentFilePointer = ((IlvRandomAccessDataInput) ris).getFilePointer();
        }
        else {
            currentRecord++;
        }
    }
  
    public void dispose()
    {
        try
        {
            // Each close is tried separately and its failure ignored. Nulling the fields makes a
            // second call do nothing.
            if(randomAccessInput!=null) randomAccessInput.close();
            randomAccessInput = null;
        }
        catch(Exception ignored)
        {
        }

        try
        {
            if(inputStream!=null) inputStream.close();
            inputStream = null;
        }
        catch(Exception ignored)
        {
        }

        mapInput = null;
    }

    public void finalize()
    {
        dispose();
    }
}
