/**
 * Declares thirty-seven int constants, ID_0 to ID_36, each holding the number in its own name,
 * with no other state or behaviour. Because they are literal-initialised static finals, callers
 * get the values copied in at compile time, so changing one means recompiling every class that
 * uses it. Every value is distinct, so all of them can appear as case labels in one switch.
 */
class Ids {
    static final int ID_0 = 0;
    static final int ID_1 = 1;
    static final int ID_2 = 2;
    static final int ID_3 = 3;
    static final int ID_4 = 4;
    static final int ID_5 = 5;
    static final int ID_6 = 6;
    static final int ID_7 = 7;
    static final int ID_8 = 8;
    static final int ID_9 = 9;
    static final int ID_10 = 10;
    static final int ID_11 = 11;
    static final int ID_12 = 12;
    static final int ID_13 = 13;
    static final int ID_14 = 14;
    static final int ID_15 = 15;
    static final int ID_16 = 16;
    static final int ID_17 = 17;
    static final int ID_18 = 18;
    static final int ID_19 = 19;
    static final int ID_20 = 20;
    static final int ID_21 = 21;
    static final int ID_22 = 22;
    static final int ID_23 = 23;
    static final int ID_24 = 24;
    static final int ID_25 = 25;
    static final int ID_26 = 26;
    static final int ID_27 = 27;
    static final int ID_28 = 28;
    static final int ID_29 = 29;
    static final int ID_30 = 30;
    static final int ID_31 = 31;
    static final int ID_32 = 32;
    static final int ID_33 = 33;
    static final int ID_34 = 34;
    static final int ID_35 = 35;
    static final int ID_36 = 36;
}
