/*
 * Parses the compact LAYOUTS strings once, when the class is loaded, into two lookups by record
 * type: the column spans of each field, and a shared attribute description. Type 2 layouts are
 * widened with generated LONGn/LATn field pairs before parsing. getRecordDescription and
 * getAttributeInfo only read these maps, so both always return the same shared objects for a type,
 * or null for a type that has no layout.
 */
package ilog.views.maps.format.tiger;

import ilog.views.maps.IlvAttributeInfoProperty;
import ilog.views.maps.attribute.IlvDoubleAttribute;
import ilog.views.maps.attribute.IlvIntegerAttribute;
import ilog.views.maps.attribute.IlvStringAttribute;

import java.util.Arrays;
import java.util.HashMap;

/**
 * The fixed-width layouts of the TIGER/Line records read by {@link IlvTigerReader}: for each
 * record type, its fields with their columns and attribute class. Coordinates are signed
 * decimal microdegrees (read as {@link IlvDoubleAttribute}s in degrees).
 */
final class IlvTigerDataDictionnary {
    /**
     * Each field is "NAME first last class", with 1-based columns as in the TIGER/Line
     * documentation and class S (string), I (integer) or D (coordinate).
     */
    private static final String[][] LAYOUTS = {
        {"1", "VERSION 2 5 S", "TLID 6 15 I", "SIDE1 16 16 S", "SOURCE 17 17 S", "FEDIRP 18 19 S",
         "FENAME 20 49 S", "FETYPE 50 53 S", "FEDIRS 54 55 S", "CFCC 56 58 S", "FRADDL 59 69 S",
         "TOADDL 70 80 S", "FRADDR 81 91 S", "TOADDR 92 102 S", "FRIADDL 103 103 S",
         "TOIADDL 104 104 S", "FRIADDR 105 105 S", "TOIADDR 106 106 S", "ZIPL 107 111 S",
         "ZIPR 112 116 S", "AIANHHFPL 117 121 S", "AIANHHFPR 122 126 S", "AIHHTLIL 127 127 S",
         "AIHHTLIR 128 128 S", "CENSUS1 129 129 S", "CENSUS2 130 130 S", "STATEL 131 132 S",
         "STATER 133 134 S", "COUNTYL 135 137 S", "COUNTYR 138 140 S", "COUSUBL 141 145 S",
         "COUSUBR 146 150 S", "SUBMCDL 151 155 S", "SUBMCDR 156 160 S", "PLACEL 161 165 S",
         "PLACER 166 170 S", "TRACTL 171 176 S", "TRACTR 177 182 S", "BLOCKL 183 186 S",
         "BLOCKR 187 190 S", "FRLONG 191 200 D", "FRLAT 201 209 D", "TOLONG 210 219 D",
         "TOLAT 220 228 D"},
        {"2", "VERSION 2 5 S", "TLID 6 15 I", "RTSQ 16 18 I"},
        {"7", "VERSION 2 5 S", "FILE 6 10 S", "LAND 11 20 I", "SOURCE 21 21 S", "CFCC 22 24 S",
         "LANAME 25 54 S", "LALONG 55 64 D", "LALAT 65 73 D"},
        {"8", "VERSION 2 5 S", "FILE 6 10 S", "CENID 11 15 S", "POLYID 16 25 I", "LAND 26 35 I"},
        {"9", "VERSION 2 5 S", "FILE 6 10 S", "CENID 11 15 S", "POLYID 16 25 I", "SOURCE 26 26 S",
         "CFCC 27 29 S", "KGLNAME 30 59 S", "KGLADD 60 70 S", "KGLZIP 71 75 S",
         "KGLZIP4 76 79 S", "FEAT 80 87 S"},
        {"I", "VERSION 2 5 S", "FILE 6 10 S", "TLID 11 20 I", "TZIDS 21 30 I", "TZIDE 31 40 I",
         "CENIDL 41 45 S", "POLYIDL 46 55 I", "CENIDR 56 60 S", "POLYIDR 61 70 I"},
    };

    /**
     * Field spans by record type, in attribute order.
     */
    private static final HashMap<Character, DictionnaryElement[]> descriptions =
        new HashMap<Character, DictionnaryElement[]>();
    /**
     * One description per record type, shared by every record of that type.
     */
    private static final HashMap<Character, IlvAttributeInfoProperty> infos =
        new HashMap<Character, IlvAttributeInfoProperty>();

    static {
        // layout[0] is the record type; the remaining entries are its fields.
        for (String[] layout : LAYOUTS) {
            String[] fields = layout;
            if (layout[0].equals("2")) {
                // ten shape points of 19 columns each, from column 19
                fields = Arrays.copyOf(layout, 24);
                for (int i = 0; i < 10; i++) {
                    // Example: i = 0 gives LONG1 19 28 and LAT1 29 37, and i = 9 (c = 190) gives
                    // LONG10 190 199 and LAT10 200 208.
                    int c = 19 + 19 * i;
                    fields[4 + 2 * i] = "LONG" + (i + 1) + " " + c + " " + (c + 9) + " D";
                    fields[5 + 2 * i] = "LAT" + (i + 1) + " " + (c + 10) + " " + (c + 18) + " D";
                }
            }
            // The type entry is not a field, hence minus 1.
            int n = fields.length - 1;
            DictionnaryElement[] desc = new DictionnaryElement[n];
            String[] names = new String[n];
            Class[] classes = new Class[n];
            boolean[] nullable = new boolean[n];
            for (int i = 0; i < n; i++) {
                // Entries are split on single spaces, so a field name must not contain one and
                // must be followed by exactly three values.
                String[] f = fields[i + 1].split(" ");
                char type = f[3].charAt(0);
                // Any letter other than S or I, D included, maps to the double class.
                classes[i] = type == 'S' ? IlvStringAttribute.class
                    : type == 'I' ? IlvIntegerAttribute.class : IlvDoubleAttribute.class;
                names[i] = f[0];
                // Every field is nullable.
                nullable[i] = true;
                // The first column becomes a 0-based start and the last column is kept as an
                // exclusive end; for example, TLID 6 15 gives 5 and 15, which are ten characters.
                desc[i] = new DictionnaryElement(Integer.parseInt(f[1]) - 1,
                                                 Integer.parseInt(f[2]), classes[i]);
            }
            // The map key is the first character of the type entry, which matches the char the
            // lookups take.
            Character type = Character.valueOf(layout[0].charAt(0));
            descriptions.put(type, desc);
            infos.put(type, new IlvAttributeInfoProperty(names, classes, nullable));
        }
    }

    /**
     * Only static lookups; the class is never instantiated.
     */
    private IlvTigerDataDictionnary() {
    }

    /**
     * Returns the fields of a record type, in the order of its attributes.
     * @param recordType The record type: '1', '2', '7', '8', '9' or 'I'.
     */
    static DictionnaryElement[] getRecordDescription(char recordType) {
        // Returns null for a type without a layout.
        return descriptions.get(Character.valueOf(recordType));
    }

    /**
     * Returns the attribute description shared by the records of a type.
     * @param recordType The record type: '1', '2', '7', '8', '9' or 'I'.
     */
    static IlvAttributeInfoProperty getAttributeInfo(char recordType) {
        return infos.get(Character.valueOf(recordType));
    }

    /**
     * One field of a record: its 0-based first column, the column after its last one, and
     * the class of its attribute.
     */
    static final class DictionnaryElement {
        /**
         * 0-based index of the field's first character.
         */
        private final int startPos;
        /**
         * Exclusive end, one past the last character.
         */
        private final int endPos;
        /**
         * One of the string, integer or double attribute classes.
         */
        private final Class classType;

        DictionnaryElement(int startPos, int endPos, Class classType) {
            this.startPos = startPos;
            this.endPos = endPos;
            this.classType = classType;
        }

        int getStartPos() {
            return startPos;
        }

        int getEndPos() {
            return endPos;
        }

        Class getClassType() {
            return classType;
        }
    }
}
