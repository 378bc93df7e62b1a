/*
 * Loads a string table from the application property "dat" and serves lookups from it. On the
 * first lookup the property text is base64-decoded, each byte is XORed against the encoded byte
 * before it, and the result is read as consecutive UTF key and value pairs into a shared
 * Hashtable. The decode tables are built once and kept in static fields; openResource separately
 * returns a resource stream looked up through the MIDlet's class.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

public final class ResourceTable
{
    private static char alphabet[];
    private static byte decodeTable[];
    private static Hashtable strings;

    public static final InputStream openResource(String name) {
        return gameMIDlet.instance.getClass().getResourceAsStream(name);
    }

    public static String lookupString(String key, String defaultVal)
    {
        // The table is built at most once: if the property is missing or reading fails, it stays
        // empty or partly filled and later calls do not retry.
        if(strings == null)
        {
            strings = new Hashtable();
            String datProp;
            if((datProp = gameMIDlet.instance.getAppProperty("dat")) != null)
                try
                {
                    DataInputStream datastream;
                    // Pairs are read until the decoded buffer is used up; a truncated pair throws
                    // into the empty catch, and the pairs already stored are kept.
                    for(datastream = decodeStream(datProp, (byte)49); datastream.available() > 0;)
                    {
                        String k = datastream.readUTF();
                        String v = datastream.readUTF();
                        strings.put(k, v);
                    }

                    datastream.close();
                }
                catch(Exception _ex) { }
        }
        String result;
        if((result = (String)strings.get(key)) == null)
            result = null;
        return result;
    }

    private static DataInputStream decodeStream(String base64Data, byte keySeed)
    {
        char chr;
        if(decodeTable == null)
        {
            alphabet = new char[64];
            decodeTable = new byte[128];
            int i = 0;
            for(chr = 'A'; chr <= 'Z'; chr++)
                alphabet[i++] = chr;

            for(chr = 'a'; chr <= 'z'; chr++)
                alphabet[i++] = chr;

            for(chr = '0'; chr <= '9'; chr++)
                alphabet[i++] = chr;

            alphabet[i++] = '+';
            alphabet[i] = '/';
            for(int j = 0; j < 64; j++)
                decodeTable[alphabet[j]] = (byte)j;

        }
        char ac[];
        int input_len;
        // Trailing '=' padding is dropped before sizing: for 8 input characters ending in "==",
        // input_len is 6 and output_len is 6 * 3 / 4 = 4.
        for(input_len = (ac = base64Data.toCharArray()).length; input_len > 0 && ac[input_len - 1] == '='; input_len--);
        int output_len;
        byte outputData[] = new byte[output_len = input_len * 3 / 4];
        int inputIdx = 0;
        int outputIdx = 0;
        // Each pass turns four characters into up to three bytes; missing characters in a final
        // short group read as 'A' (value 0), and the output_len checks drop the surplus bytes, so
        // a final group of two characters writes one byte.
        while(inputIdx < input_len) 
        {
            char c0 = ac[inputIdx++];
            char c1 = ac[inputIdx++];
            char c2 = inputIdx < input_len ? ac[inputIdx++] : 'A';
            char c3 = inputIdx < input_len ? ac[inputIdx++] : 'A';
            byte i0 = decodeTable[c0];
            byte i1 = decodeTable[c1];
            byte i2 = decodeTable[c2];
            byte i3 = decodeTable[c3];
            int b0 = i0 << 2 | i1 >>> 4;
            int b1 = (i1 & 0xf) << 4 | i2 >>> 2;
            int b2 = (i2 & 3) << 6 | i3;
            outputData[outputIdx++] = (byte)b0;
            if(outputIdx < output_len)
                outputData[outputIdx++] = (byte)b1;
            if(outputIdx < output_len)
                outputData[outputIdx++] = (byte)b2;
        }
        // each byte is XORed with the previous encoded byte
        byte prevXor = 49;
        // Example with start value 49 (0x31): encoded bytes 0x31, 0x05 become 0x00 and 0x34,
        // because the second is XORed with the encoded 0x31, not the decoded 0x00.
        for(int h = 0; h < output_len; h++)
        {
            byte cur = outputData[h];
            outputData[h] = (byte)(prevXor ^ cur);
            prevXor = cur;
        }

        return new DataInputStream(new ByteArrayInputStream(outputData));
    }

}
