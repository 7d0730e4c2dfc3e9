/**
 * Holds twenty-two package-visible int constants, CODE_0 through CODE_21, each equal to the number
 * in its own name, so other code can use the values 0 to 21 by name instead of as bare literals.
 */
class Codes
{
  static final int CODE_0 = 0;
  static final int CODE_1 = 1;
  static final int CODE_2 = 2;
  static final int CODE_3 = 3;
  static final int CODE_4 = 4;
  static final int CODE_5 = 5;
  static final int CODE_6 = 6;
  static final int CODE_7 = 7;
  static final int CODE_8 = 8;
  static final int CODE_9 = 9;
  static final int CODE_10 = 10;
  static final int CODE_11 = 11;
  static final int CODE_12 = 12;
  static final int CODE_13 = 13;
  static final int CODE_14 = 14;
  static final int CODE_15 = 15;
  static final int CODE_16 = 16;
  static final int CODE_17 = 17;
  static final int CODE_18 = 18;
  static final int CODE_19 = 19;
  static final int CODE_20 = 20;
  static final int CODE_21 = 21;
}
