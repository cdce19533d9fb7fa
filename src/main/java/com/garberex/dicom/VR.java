/*
 * One Data Element: group, element, type code and its values (in the stored forms ConvertUtils
 * names). readTag and readValue parse it from a MultiVRInputStream, writeTag and writeValue encode
 * it into a MultiVROutputStream, and getSize gives the byte count that encoding takes. Sequences
 * are read with defined or undefined length and written with undefined length; pixel data in an
 * encapsulated (compressed) transfer syntax is a list of fragments, the offset table first.
 */
package com.garberex.dicom;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Vector;

public class VR
{
    /**
     * The all-ones 32-bit length marks an undefined length. It is held as a long so that it
     * compares equal to length, which holds the 32-bit length unsigned.
     */
    private static final long UNDEFINED_LENGTH = 0xFFFFFFFFL;

    public int group;
    public int element;
    public int type;
    /**
     * Values are kept in read order: byte[] arrays or fragments for binary types, DicomObject
     * items for SQ, boxed numbers for numeric types, and converted objects or raw strings for
     * text.
     */
    public Vector values = new Vector();
    /**
     * readValue sets this from whether any value was decoded. A text value made only of padding
     * leaves it true.
     */
    public boolean empty = true;
    /** The value length read by readTag. */
    public long length;

    public VR()
    {
    }

    public VR(int group, int element, int type)
    {
        this.group = group;
        this.element = element;
        this.type = type;
    }

    public int getGroup()
    {
        return group;
    }

    public int getElement()
    {
        return element;
    }

    /** The dictionary constant of this element's tag, -1 if the dictionary lacks it. */
    public int getKind()
    {
        return DDict.getTagConstant(group, element);
    }

    /**
     * In explicit VR these types have two reserved bytes and a four-byte length, for a 12-byte
     * header. All other types have a two-byte length and an 8-byte header.
     */
    private static boolean hasLongLength(int type)
    {
        return type == DDict.tOB || type == DDict.tOW || type == DDict.tOF || type == DDict.tSQ
            || type == DDict.tUT || type == DDict.tUN;
    }

    /**
     * Only pixel data (7FE0,0010) can count. With the constants in UID, 8193 to 8195 are the plain
     * syntaxes, while 8196 to 8198, the JPEG ones, are encapsulated.
     */
    private boolean isEncapsulated(int transferSyntax)
    {
        return group == 0x7FE0 && element == 0x0010
            && (transferSyntax < 8192 || transferSyntax > UID.ExplicitVRBigEndian);
    }

    /**
     * Reads tag, VR and value length. Returns false for the item and delimitation tags of group
     * FFFE, which carry only a length.
     */
    public boolean readTag(MultiVRInputStream in) throws IOException
    {
        // Group and element come first in every encoding, so the FFFE check can be made before the
        // VR layout matters.
        group = in.readUnsigned16();
        element = in.readUnsigned16();
        // Item and delimitation tags have no VR even in explicit VR streams, only a four-byte
        // length, so type is left as it was.
        if (group == 0xFFFE)
        {
            length = in.readUnsigned32();
            return false;
        }
        if (in.isExplicitVR())
        {
            byte[] code = new byte[2];
            in.readFully(code);
            // The two VR letters are looked up by position in DDict.VR_CODES, so the index found
            // is the type code. Unknown letters fall back to UN, which reads the long-length
            // layout.
            type = java.util.Arrays.asList(DDict.VR_CODES).indexOf(new String(code, StandardCharsets.ISO_8859_1));
            if (type == -1)
                type = DDict.tUN;
            if (hasLongLength(type))
            {
                in.readUnsigned16();
                length = in.readUnsigned32();
            } else
                length = in.readUnsigned16();
        } else
        {
            // Implicit VR carries no type, so the type comes from the dictionary entry for the
            // tag.
            type = DDict.getTypeCode(group, element);
            length = in.readUnsigned32();
        }
        return true;
    }

    public void readValue(MultiVRInputStream in) throws IOException, DicomException
    {
        // A fresh Vector drops any values from an earlier read into this object.
        values = new Vector();
        // Undefined-length pixel data is encapsulated. Each (FFFE,E000) item holds one fragment,
        // which is read whole as a byte[].
        if (length == UNDEFINED_LENGTH && group == 0x7FE0 && element == 0x0010)
        {
            type = DDict.tOB;
            VR item = new VR();
            // One item VR is reused for every tag. The loop stops at the first tag that is not
            // (FFFE,E000), normally the sequence delimitation (FFFE,E0DD), whose zero length
            // leaves no value bytes to read.
            while (!item.readTag(in) && item.element == 0xE000)
            {
                byte[] fragment = new byte[(int) item.length];
                in.readFully(fragment);
                values.addElement(fragment);
            }
        } else if (length == UNDEFINED_LENGTH || type == DDict.tSQ)
        {
            // an undefined length on any other element can only be a sequence
            type = DDict.tSQ;
            // A defined-length sequence ends at the offset just past its value; for example,
            // offset 100 with length 40 gives end 140. An end of -1 makes readItems run until a
            // delimitation item.
            readItems(in, length == UNDEFINED_LENGTH ? -1 : in.getOffset() + length);
        } else
        {
            byte[] bytes = new byte[(int) length];
            in.readFully(bytes);
            decode(bytes, in.isBigEndian());
        }
        empty = values.isEmpty();
    }

    private void readItems(MultiVRInputStream in, long end) throws IOException, DicomException
    {
        // A defined length stops when the offset reaches end. An undefined one (end -1) runs until
        // the break below.
        while (end < 0 || in.getOffset() < end)
        {
            // The offset before the item tag is stored as the DicomObject's offset.
            long start = in.getOffset();
            VR item = new VR();
            item.readTag(in);
            // Any tag other than an item tag, in practice (FFFE,E0DD), ends the sequence. readTag
            // has already consumed its four-byte length.
            if (item.element != 0xE000)
                break; // sequence delimitation item
            DicomObject object = new DicomObject();
            object.offset = start;
            // Items follow the same end rule as the sequence. An item of undefined length is ended
            // instead by the item delimitation (FFFE,E00D).
            long itemEnd = item.length == UNDEFINED_LENGTH ? -1 : in.getOffset() + item.length;
            while (itemEnd < 0 || in.getOffset() < itemEnd)
            {
                VR vr = new VR();
                // readTag returns false only for a group FFFE tag, which is taken here as the item
                // delimitation.
                if (!vr.readTag(in))
                    break; // item delimitation item
                vr.readValue(in);
                // Element 0, the group length, is read so the stream stays in step, but it is not
                // added to the item.
                if (vr.element != 0)
                    object.addVR(vr);
            }
            values.addElement(object);
        }
    }

    /** Text types: all but the binary, sequence and numeric ones. */
    private static boolean isText(int type)
    {
        switch (type)
        {
        case DDict.tOB: case DDict.tOW: case DDict.tOF: case DDict.tUN: case DDict.tSQ:
        case DDict.tUS: case DDict.tSS: case DDict.tUL: case DDict.tSL: case DDict.tFL:
        case DDict.tFD: case DDict.tAT:
            return false;
        default:
            return true;
        }
    }

    private void decode(byte[] bytes, boolean bigEndian) throws DicomException
    {
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
        if (isText(type))
        {
            // Trailing spaces and NULs are padding and are removed; for example, "CT " becomes
            // "CT". A value made only of padding adds no values.
            String text = new String(bytes, StandardCharsets.ISO_8859_1).replaceAll("[\\s\\x00]+$", "");
            if (text.length() == 0)
                return;
            // LT, ST and UT each hold one value in which a backslash is ordinary text, so they are
            // neither split nor trimmed.
            boolean single = type == DDict.tLT || type == DDict.tST || type == DDict.tUT;
            // The -1 limit keeps empty parts, so 1, backslash, backslash, 3 gives three values:
            // "1", "" and "3".
            String[] parts = single ? new String[] { text } : text.split("\\\\", -1);
            for (int i = 0; i < parts.length; i++)
            {
                try
                {
                    values.addElement(ConvertUtils.convert(single ? parts[i] : parts[i].trim(), type));
                } catch (DicomException e)
                {
                    values.addElement(parts[i]); // kept as read when it does not parse
                }
            }
            return;
        }
        // Numeric types read one fixed-width value per pass until the buffer is used up.
        while (buffer.remaining() > 0)
        {
            switch (type)
            {
            case DDict.tUS:
                // Masking keeps US unsigned: bytes FF FF give 65535, not -1. UL is masked the same
                // way.
                values.addElement(Integer.valueOf(buffer.getShort() & 0xFFFF));
                break;
            case DDict.tSS:
                values.addElement(Short.valueOf(buffer.getShort()));
                break;
            case DDict.tUL:
                values.addElement(Long.valueOf(buffer.getInt() & 0xFFFFFFFFL));
                break;
            case DDict.tSL:
                values.addElement(Integer.valueOf(buffer.getInt()));
                break;
            case DDict.tAT:
                // AT packs its two 16-bit halves, group then element, into one int: 0010 and 0020
                // give 0x00100020.
                values.addElement(Integer.valueOf((buffer.getShort() << 16) | (buffer.getShort() & 0xFFFF)));
                break;
            case DDict.tFL:
                values.addElement(Float.valueOf(buffer.getFloat()));
                break;
            case DDict.tFD:
                values.addElement(Double.valueOf(buffer.getDouble()));
                break;
            default:
                // binary values are kept little endian, as ImageIO reads them
                values.addElement(bigEndian ? swap(bytes) : bytes);
                return;
            }
        }
    }

    /**
     * Each run of width bytes is reversed in a copy, and the input is left as it was. For example,
     * OW bytes 01 02 03 04 become 02 01 04 03, while OB (width 1) comes back unchanged. A trailing
     * run shorter than width is kept as it was.
     */
    private byte[] swap(byte[] bytes)
    {
        byte[] copy = (byte[]) bytes.clone();
        int width = type == DDict.tOW ? 2 : type == DDict.tOF ? 4 : 1;
        for (int i = 0; i + width <= copy.length; i += width)
            for (int j = 0; j < width; j++)
                copy[i + j] = bytes[i + width - 1 - j];
        return copy;
    }

    /**
     * bigEndian changes the byte order of the result but never its length, which is why getSize
     * can pass false.
     */
    private byte[] encode(boolean bigEndian)
    {
        if (isText(type))
        {
            StringBuffer text = new StringBuffer();
            for (int i = 0; i < values.size(); i++)
                text.append(i == 0 ? "" : "\\").append(values.elementAt(i));
            // Values must have even length, so an odd one gets one pad byte: NUL for UI, a space
            // otherwise. For example, "1.2.3" becomes "1.2.3\0".
            if (text.length() % 2 == 1)
                text.append(type == DDict.tUI ? '\0' : ' ');
            return text.toString().getBytes(StandardCharsets.ISO_8859_1);
        }
        // Binary types join their byte[] values and pad the total to even length. SQ never gets
        // here, because writeTag, writeValue and getSize all handle sequences before calling
        // encode.
        if (hasLongLength(type))
        {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            for (int i = 0; i < values.size(); i++)
            {
                byte[] value = (byte[]) values.elementAt(i);
                out.write(value, 0, value.length);
            }
            if (out.size() % 2 == 1)
                out.write(0);
            byte[] bytes = out.toByteArray();
            return bigEndian ? swap(bytes) : bytes;
        }
        // Bytes per value: 2 for US and SS, 8 for FD, and 4 for UL, SL, FL and AT.
        int width = type == DDict.tUS || type == DDict.tSS ? 2 : type == DDict.tFD ? 8 : 4;
        ByteBuffer buffer = ByteBuffer.allocate(width * values.size()).order(bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < values.size(); i++)
        {
            Number value = (Number) values.elementAt(i);
            switch (type)
            {
            case DDict.tUS: case DDict.tSS:
                buffer.putShort(value.shortValue());
                break;
            case DDict.tAT:
                // The high half is written as the group and the low half as the element, reversing
                // the packing in decode.
                buffer.putShort((short) (value.intValue() >> 16)).putShort(value.shortValue());
                break;
            case DDict.tFL:
                buffer.putFloat(value.floatValue());
                break;
            case DDict.tFD:
                buffer.putDouble(value.doubleValue());
                break;
            default:
                buffer.putInt(value.intValue());
            }
        }
        return buffer.array();
    }

    /**
     * Writes an FFFE tag followed by a four-byte length and no VR, the layout that readTag expects
     * for group FFFE.
     */
    private static void writeItemTag(MultiVROutputStream out, int element, long length) throws IOException
    {
        out.writeUnsigned16(0xFFFE);
        out.writeUnsigned16(element);
        out.writeUnsigned32(length);
    }

    public void writeTag(MultiVROutputStream out) throws IOException
    {
        boolean encapsulated = isEncapsulated(out.getTransferSyntax());
        // Encapsulated pixel data is always declared OB, whatever type it was read with.
        int vrType = encapsulated ? DDict.tOB : type;
        // Sequences and encapsulated data get an undefined length, so encode is never run on their
        // DicomObject or fragment values. Every other type is encoded once here only to measure
        // it.
        long valueLength = encapsulated || type == DDict.tSQ ? UNDEFINED_LENGTH : encode(out.isBigEndian()).length;
        out.writeUnsigned16(group);
        out.writeUnsigned16(element);
        if (out.isExplicitVR())
        {
            // The type code indexes VR_CODES, the reverse of the lookup in readTag.
            out.write(DDict.VR_CODES[vrType].getBytes(StandardCharsets.ISO_8859_1));
            if (hasLongLength(vrType))
            {
                // Two reserved zero bytes come before the long length.
                out.writeUnsigned16(0);
                out.writeUnsigned32(valueLength);
            } else
                out.writeUnsigned16((int) valueLength);
        } else
            out.writeUnsigned32(valueLength);
    }

    /**
     * Must be called right after writeTag. For sequences and encapsulated data, writeTag announced
     * an undefined length, and the delimiters that close them are written here.
     */
    public void writeValue(MultiVROutputStream out) throws IOException, DicomException
    {
        if (type == DDict.tSQ)
        {
            for (int i = 0; i < values.size(); i++)
            {
                // Each item is written with undefined length and closed by (FFFE,E00D), so no item
                // size has to be known beforehand.
                writeItemTag(out, 0xE000, UNDEFINED_LENGTH);
                ((DicomObject) values.elementAt(i)).writeVRs(out, false);
                writeItemTag(out, 0xE00D, 0);
            }
            writeItemTag(out, 0xE0DD, 0);
        } else if (isEncapsulated(out.getTransferSyntax()))
        {
            for (int i = 0; i < values.size(); i++)
            {
                byte[] fragment = (byte[]) values.elementAt(i);
                // Fragment lengths are padded to even; for example, a 5-byte fragment is announced
                // as 6 and followed by one zero byte.
                writeItemTag(out, 0xE000, fragment.length + fragment.length % 2);
                out.write(fragment);
                if (fragment.length % 2 == 1)
                    out.write(0);
            }
            writeItemTag(out, 0xE0DD, 0);
        } else
            out.write(encode(out.isBigEndian()));
    }

    /** The bytes writeTag and writeValue produce for this element in the given encoding. */
    public long getSize(boolean explicitVR, int transferSyntax)
    {
        // Mirrors writeTag and writeValue byte for byte, so any change to their layout must be
        // made here too.
        boolean encapsulated = isEncapsulated(transferSyntax);
        // The header is 12 bytes in explicit VR for a long-length type and 8 bytes otherwise,
        // including every implicit VR header.
        long size = explicitVR && hasLongLength(encapsulated ? DDict.tOB : type) ? 12 : 8;
        if (type == DDict.tSQ)
        {
            for (int i = 0; i < values.size(); i++)
            {
                Enumeration e = ((DicomObject) values.elementAt(i)).enumerateVRs(false);
                while (e.hasMoreElements())
                    size += ((VR) e.nextElement()).getSize(explicitVR, transferSyntax);
                // Each item adds 16 bytes: 8 for its item tag and 8 for its item delimitation.
                size += 16;
            }
            // Adds 8 for the sequence delimitation. For example, in explicit VR one item holding a
            // single US element (8 + 2 = 10 bytes) gives 12 + 10 + 16 + 8 = 46.
            return size + 8;
        }
        if (encapsulated)
        {
            for (int i = 0; i < values.size(); i++)
            {
                int fragmentLength = ((byte[]) values.elementAt(i)).length;
                // Each fragment adds an 8-byte item tag plus its padded length, so a 5-byte
                // fragment adds 14.
                size += 8 + fragmentLength + fragmentLength % 2;
            }
            return size + 8;
        }
        // Byte order does not change the length, so little endian serves both orders.
        return size + encode(false).length;
    }
}
