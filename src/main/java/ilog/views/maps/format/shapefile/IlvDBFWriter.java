/*
 * Writes an attribute table as a .dbf file that IlvDBFReader can read back. The constructor writes
 * the whole header at once, with a record count of zero. Each writeAttributes call then appends
 * one fixed-length record. close writes the end marker, seeks back to patch in the real record
 * count, and closes the output. Calls must therefore run as construct, then any number of
 * writeAttributes, then a single close. writeField pads or cuts every value to the byte size
 * declared for its field.
 */
package ilog.views.maps.format.shapefile;

import ilog.views.maps.IlvFeatureAttributeProperty;
import ilog.views.maps.attribute.IlvBooleanAttribute;
import ilog.views.maps.attribute.IlvDoubleAttribute;
import ilog.views.maps.attribute.IlvIntegerAttribute;
import ilog.views.maps.internalutil.IlvMapOutput;
import ilog.views.maps.internalutil.IlvRandomAccessDataOutput;
import ilog.views.maps.internalutil.IlvRandomAccessFile;
import ilog.views.util.annotation.NoWarning;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * <code>IlvDBFWriter</code> is used to write an attribute table to a
 * .dbf file.
 */
public class IlvDBFWriter 
{
    /**
     * Random access is needed because close seeks back into the header. mapOutput is set to null
     * in close, so any later writeAttributes call throws a NullPointerException.
     */
    private IlvRandomAccessDataOutput randomAccessOutput = null;
    private IlvMapOutput mapOutput = null;

    /**
     * Incremented once per writeAttributes call, blank records included, and stored in the header
     * by close.
     */
    private int recordCount = 0;
    /**
     * Set by writeHeader to the sum of the field sizes plus one flag byte; for field sizes 10 and
     * 4 it is 15.
     */
    private int recordLength = 0;
    private DecimalFormatSymbols dfs;
    /**
     * Built with English symbols so the decimal separator is always '.', with up to six fraction
     * digits and no grouping; 3.14159265 is written as "3.141593".
     */
    private DecimalFormat df;
    /**
     * When null, writeField casts each char to one byte; otherwise it uses String.getBytes with
     * this charset.
     */
    private String encoding = null;

    IlvDBFAttributeInfo attributeInfo;

    public IlvDBFWriter(IlvDBFAttributeInfo info, String file)
        throws IOException
    {
        this(info, file, null);
    }

    public IlvDBFWriter(IlvDBFAttributeInfo info, String file, String encoding)
        throws IOException
    {
        this(info, new IlvRandomAccessFile(file, "rw"), encoding);
    }

    @NoWarning("java.text.DecimalFormat.<init>(java.lang.String, java.text.DecimalFormatSymbols)") 
    IlvDBFWriter(IlvDBFAttributeInfo info, IlvRandomAccessDataOutput rdo, String encoding)
        throws IOException
    {
        dfs = new DecimalFormatSymbols(Locale.ENGLISH);
        df = new DecimalFormat("##########.######",dfs);
        randomAccessOutput = rdo;
        mapOutput = new IlvMapOutput(randomAccessOutput);
        attributeInfo = info;
        this.encoding = encoding;
        writeHeader(attributeInfo);
    }

    public void close() throws IOException
    {
        // 0x1A marks the end of the record data.
        mapOutput.writeByte(0x1A);
        mapOutput = null;  // un-setup the map out. 
        // then fill in header with actual records written.
        randomAccessOutput.seek(0);
        IlvMapOutput mo = new IlvMapOutput(randomAccessOutput);
        // Offset 4 holds the placeholder count written by writeHeader, just after the version byte
        // and three zero bytes.
        randomAccessOutput.seek(4);  // write true record count
        mo.writeLittleInt(recordCount);
	randomAccessOutput.close();
    }

    public void writeAttributes(IlvFeatureAttributeProperty attributes) throws IOException
    {
        // Counted before any bytes are written, so the count also includes a record whose write
        // then throws.
        recordCount++;
        // We assume that they only append to the end of the file.
        mapOutput.writeByte(0x20); // write the not-deleted indicator.
        if(attributes == null) // they created a blank space in DBF
        {
            // Zero bytes keep the record exactly recordLength long, so the records after it stay
            // aligned.
            byte[] b = new byte[recordLength - 1]; // the flag byte is already written
            mapOutput.write(b,0,b.length);
        }
        else // they read the attribute property from a layer and want to put it in a file
        {
            // Fields go out in attributeInfo order, matching the header descriptors, and each
            // value is looked up by name in the given property.
            for(int i = 0; i < attributeInfo.getAttributesCount(); i++)
            {
                Class attclass = attributeInfo.getAttributeClass(i);
                String valString = null;
                char paddingChar = 0;
                if(attclass == IlvIntegerAttribute.class)
                {
                    IlvIntegerAttribute attr = (IlvIntegerAttribute) attributes.getAttribute(attributeInfo.getAttributeName(i));
                    if(attr != null)
                    {
                        // Left-aligned and space padded: 42 in a 5-byte field becomes "42"
                        // followed by three spaces.
                        valString = Integer.toString(attr.getValue());
                    }
                    else
                    {
                        valString = "";
                    }
                    paddingChar = 0x20;
                }
                else if(attclass == IlvBooleanAttribute.class){
                    IlvBooleanAttribute attr = (IlvBooleanAttribute)attributes.getAttribute(attributeInfo.getAttributeName(i));
                    if(attr != null)
                    {
                        if(attr.isTrue()){
                            valString = "Y";
                        }	else {
                            // IlvDBFReader maps 'Y' to true and 'F' to false, so both values come
                            // back as written; a missing value becomes zero bytes, which that
                            // reader turns into null.
                            valString = "F";
                        }
                    } else {
                        valString = "";
                    }
                    paddingChar = 0;
                } else if(attclass == IlvDoubleAttribute.class){
                    IlvDoubleAttribute attr = (IlvDoubleAttribute)attributes.getAttribute(attributeInfo.getAttributeName(i));
                    if(attr != null) {
                        valString = df.format(attr.getValue());
                    } else {
                        valString = "";
                    }
                    paddingChar = 0x20;
                } else { // Use string if unknown.
                    Object attr = attributes.getAttribute(attributeInfo.getAttributeName(i));
                    if(attr!= null) 
                    {
                        valString = attr.toString();
                    }
                    else 
                    {
                        valString = "";
                    }
                    paddingChar = 0; // nulls
                }
                writeField(mapOutput,valString,attributeInfo.getAttributeSize(i),paddingChar);
            }
        }
    }

    private void writeHeader(IlvDBFAttributeInfo info) throws IOException
    {
        mapOutput.writeByte((byte)0x03);
        mapOutput.writeByte((byte)0x00);
        mapOutput.writeByte((byte)0x00);
        mapOutput.writeByte((byte)0x00);

        mapOutput.writeLittleInt((int)0);// records written is updated when close() is called.

        // 32 bytes for each field descriptor plus 33 for the fixed header and the 0x0D terminator;
        // two fields give 97. IlvDBFReader derives the field count back as (97-33)/32 = 2.
        int headerBytes = (info.getAttributesCount()*32)+33;
        mapOutput.writeLittleShort((short)headerBytes);
        recordLength = 0;
        for(int i = 0; i < info.getAttributesCount(); i++)
        {
            recordLength += info.getAttributeSize(i);
        }
        recordLength += 1; // one byte for the deletion flag.
        mapOutput.writeLittleShort((short)recordLength);
        // Twenty reserved zero bytes, which IlvDBFReader skips.
        byte[] stuff = new byte[20];
        mapOutput.write(stuff,0,20);
        for(int i = 0; i < info.getAttributesCount(); i++)
        {
            String name = info.getAttributeName(i);
            // Names longer than 11 characters are cut to 10. A name of exactly 11 characters fills
            // the field with no zero terminator, and IlvDBFReader then uses all 11 bytes.
            if(name.length() > 11)
            {
                name = name.substring(0,10); // need to cap it.
            }

            writeField(mapOutput,name,11,(char)0); // null char padded.
            Class attr = info.getAttributeClass(i);
            // Integers and doubles share type 'N', which IlvDBFReader reads as double attributes.
            if(attr == IlvIntegerAttribute.class || attr == IlvDoubleAttribute.class)
            {
                // numeric.
                mapOutput.writeByte((byte)0x4E); // N
            }
            else if(attr == IlvBooleanAttribute.class)
            {
                mapOutput.writeByte((byte)0x4c); // L
            }
            else // either String or default
            {
                // character.
                mapOutput.writeByte((byte)0x43); // C
            }
            // Shan't write address.
            mapOutput.writeLittleInt((int)0);
            // Only the low eight bits of the size are stored, and the reader reads them back as
            // unsigned.
            mapOutput.writeByte((byte)info.getAttributeSize(i));

            // These 15 bytes finish the 32-byte descriptor (11 + 1 + 4 + 1 + 15); IlvDBFReader
            // skips them.
            mapOutput.writeByte(3);
            mapOutput.writeLittleShort((short)0);
            mapOutput.writeByte(0);
            mapOutput.writeLittleShort((short)0);
            mapOutput.writeByte(0);
            byte[] lastByte = new byte[8];
            mapOutput.write(lastByte,0,8);
        }
        // done.
        mapOutput.writeByte(0x0D); 
    }

    private void writeField(IlvMapOutput os, String value, int size, char padding) throws IOException
    {
        // The buffer has exactly size bytes: longer values are cut off, and shorter ones are
        // filled out with the padding byte.
        byte[] buffer = new byte[size];
        if(this.encoding==null)
        {
            int val = value.length();
            int i = 0;
            for(i = 0; i < val; i++)
            {
                if( i >= buffer.length)
                {
                    break;
                }
                // The cast keeps only the low eight bits of each char.
                buffer[i] = (byte)value.charAt(i);
            }
            for(; i < buffer.length; i++)
            {
                buffer[i] = (byte)padding;
            }
            os.write(buffer,0,size);
        }
        else
        {
            byte[] outValue = value.getBytes(this.encoding);
            int val = outValue.length;
            int i = 0;
            for(i = 0; i < val; i++)
            {
                if( i >= buffer.length)
                {
                    break;
                }
                buffer[i] = outValue[i];
            }
            for(; i < buffer.length; i++)
            {
                buffer[i] = (byte)padding;
            }
            os.write(buffer,0,size);
        }
    }
}
