/**
 * Defines twenty-eight static final int constants, kind0 through kind27, each holding the number
 * in its own name, so kindN equals N and the values run without gaps from 0 to 27. No other fields
 * or methods are defined, so these constants only give names to those integers.
 */
class ObjectKinds {
  static final int kind0 = 0;
  static final int kind1 = 1;
  static final int kind2 = 2;
  static final int kind3 = 3;
  static final int kind4 = 4;
  static final int kind5 = 5;
  static final int kind6 = 6;
  static final int kind7 = 7;
  static final int kind8 = 8;
  static final int kind9 = 9;
  static final int kind10 = 10;
  static final int kind11 = 11;
  static final int kind12 = 12;
  static final int kind13 = 13;
  static final int kind14 = 14;
  static final int kind15 = 15;
  static final int kind16 = 16;
  static final int kind17 = 17;
  static final int kind18 = 18;
  static final int kind19 = 19;
  static final int kind20 = 20;
  static final int kind21 = 21;
  static final int kind22 = 22;
  static final int kind23 = 23;
  static final int kind24 = 24;
  static final int kind25 = 25;
  static final int kind26 = 26;
  static final int kind27 = 27;
}
