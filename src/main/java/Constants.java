/**
 * Gathers numeric and boolean constants as static final fields of int, byte, short and boolean
 * type, with no methods or state. Each field is set from a literal, so Java treats it as a
 * compile-time constant and copies its value into every class that reads it. After changing a
 * value, recompile every class that uses it, not only this one. Many names share a value, and many
 * groups count up from zero. Code that compares a variable against these constants cannot tell
 * which of two equal-valued names was meant.
 */
class Constants {
    static final int CONST_1 = 240;
    static final int CONST_2 = 320;
    static final int CONST_3 = 300;
    static final int CONST_4 = 97;
    /**
     * CONST_5 and CONST_6 hold the same 32, and CONST_7 and CONST_8 both hold 16. A single switch
     * cannot use both names of such a pair as case labels, because duplicate case values do not
     * compile.
     */
    static final int CONST_5 = 32;
    static final int CONST_6 = 32;
    static final int CONST_7 = 16;
    static final int CONST_8 = 16;
    static final int CONST_9 = 0;
    static final int CONST_10 = 60;
    static final int CONST_11 = 28;
    static final int CONST_12 = 82;
    static final int CONST_13 = 15;
    static final int CONST_14 = 55;
    static final int CONST_15 = 30;
    static final int CONST_16 = 5;
    static final int CONST_17 = 87;
    static final int CONST_18 = 103;
    static final int CONST_19 = 128;
    static final int CONST_20 = 144;
    static final int CONST_21 = 1;
    static final int CONST_22 = 2;
    static final int CONST_23 = 1;
    static final int CONST_24 = 1;
    static final int CONST_25 = 2777;
    static final int CONST_26 = 4;
    static final int CONST_27 = 256;
    /**
     * Eleven false flags, CONST_28 to CONST_38, are followed by one true flag, CONST_39. Because
     * they are constant expressions, an if guarded by a false one is allowed to compile without
     * its body being reachable. Flipping a flag changes behaviour only in classes that are
     * recompiled.
     */
    static final boolean CONST_28 = false;
    static final boolean CONST_29 = false;
    static final boolean CONST_30 = false;
    static final boolean CONST_31 = false;
    static final boolean CONST_32 = false;
    static final boolean CONST_33 = false;
    static final boolean CONST_34 = false;
    static final boolean CONST_35 = false;
    static final boolean CONST_36 = false;
    static final boolean CONST_37 = false;
    static final boolean CONST_38 = false;
    static final boolean CONST_39 = true;
    /**
     * CONST_40 and CONST_41 are both 0. From CONST_41 the values climb by one to CONST_60 at 19,
     * so the names here are offset by 41 from their values.
     */
    static final int CONST_40 = 0;
    static final int CONST_41 = 0;
    static final int CONST_42 = 1;
    static final int CONST_43 = 2;
    static final int CONST_44 = 3;
    static final int CONST_45 = 4;
    static final int CONST_46 = 5;
    static final int CONST_47 = 6;
    static final int CONST_48 = 7;
    static final int CONST_49 = 8;
    static final int CONST_50 = 9;
    static final int CONST_51 = 10;
    static final int CONST_52 = 11;
    static final int CONST_53 = 12;
    static final int CONST_54 = 13;
    static final int CONST_55 = 14;
    static final int CONST_56 = 15;
    static final int CONST_57 = 16;
    static final int CONST_58 = 17;
    static final int CONST_59 = 18;
    static final int CONST_60 = 19;
    /**
     * 4095 has exactly the low twelve bits set. CONST_120 holds the same value, and CONST_119 is
     * one more at 4096.
     */
    static final int CONST_61 = 4095;
    static final int CONST_62 = 0;
    static final int CONST_63 = 1;
    static final int CONST_64 = 0;
    static final int CONST_65 = 1;
    static final int CONST_66 = 2;
    static final int CONST_67 = 3;
    static final int CONST_68 = 50;
    static final int CONST_69 = 50;
    static final int CONST_70 = 8;
    static final int CONST_71 = 6;
    static final int CONST_72 = 255;
    static final int CONST_73 = 1;
    static final int CONST_74 = 2;
    static final int CONST_75 = 3;
    static final int CONST_76 = 4;
    static final int CONST_77 = 0;
    static final int CONST_78 = 1;
    static final int CONST_79 = 2;
    static final int CONST_80 = 3;
    static final int CONST_81 = 4;
    static final int CONST_82 = 10;
    /**
     * CONST_83 to CONST_98 are the sixteen powers of two from 1 to 32768, each with a single
     * distinct bit. Any group of them can be joined with | and picked apart with & without
     * overlap, and together they fill the low 16 bits. 32768 is outside the short range, so
     * casting CONST_98 to short gives -32768.
     */
    static final int CONST_83 = 1;
    static final int CONST_84 = 2;
    static final int CONST_85 = 4;
    static final int CONST_86 = 8;
    static final int CONST_87 = 16;
    static final int CONST_88 = 32;
    static final int CONST_89 = 64;
    static final int CONST_90 = 128;
    static final int CONST_91 = 256;
    static final int CONST_92 = 512;
    static final int CONST_93 = 1024;
    static final int CONST_94 = 2048;
    static final int CONST_95 = 4096;
    static final int CONST_96 = 8192;
    static final int CONST_97 = 16384;
    static final int CONST_98 = 32768;
    static final int CONST_99 = 0;
    static final int CONST_100 = 1;
    static final int CONST_101 = 2;
    /**
     * CONST_102 at 256 sits inside the run CONST_99, CONST_100, CONST_101, CONST_103, which counts
     * 0, 1, 2, 3.
     */
    static final int CONST_102 = 256;
    static final int CONST_103 = 3;
    static final int CONST_104 = 32;
    static final int CONST_105 = 11;
    static final int CONST_106 = 128;
    static final int CONST_107 = 10;
    static final int CONST_108 = 10;
    static final int CONST_109 = 64;
    static final int CONST_110 = 32;
    static final int CONST_111 = 32;
    static final int CONST_112 = 32;
    static final int CONST_113 = 32;
    static final int CONST_114 = 64;
    static final int CONST_115 = 32;
    static final int CONST_116 = 32;
    static final int CONST_117 = 16;
    static final int CONST_118 = 16;
    static final int CONST_119 = 4096;
    static final int CONST_120 = 4095;
    static final int CONST_121 = 0;
    static final int CONST_122 = 1;
    static final int CONST_123 = 2;
    static final int CONST_124 = 3;
    static final int CONST_125 = 4;
    static final int CONST_126 = 5;
    static final int CONST_127 = 6;
    static final int CONST_128 = 7;
    static final int CONST_129 = 8;
    /**
     * HoldAnimation uses CONST_130, at 9, as its index into Game.images.
     */
    static final int CONST_130 = 9;
    static final int CONST_131 = 10;
    static final int CONST_132 = 11;
    static final int CONST_133 = 12;
    static final int CONST_134 = 13;
    static final int CONST_135 = 14;
    static final int CONST_136 = 15;
    static final int CONST_137 = 16;
    static final int CONST_138 = 17;
    /**
     * These are declared byte rather than int. In arithmetic they still promote to int, so a
     * result stored back into a byte needs a cast. CONST_333 and CONST_334 are declared the same
     * way.
     */
    static final byte CONST_139 = 0;
    static final byte CONST_140 = 1;
    static final byte CONST_141 = 2;
    static final byte CONST_142 = 3;
    static final int CONST_143 = 0;
    static final int CONST_144 = 1;
    static final int CONST_145 = 2;
    static final int CONST_146 = 3;
    static final int CONST_147 = 1000;
    static final int CONST_148 = 1000;
    static final int CONST_149 = 400;
    static final int CONST_150 = 0;
    static final int CONST_151 = 1;
    static final int CONST_152 = 0;
    static final int CONST_153 = 1;
    static final int CONST_154 = 2;
    static final int CONST_155 = 3;
    static final int CONST_156 = 0;
    static final int CONST_157 = 1;
    static final int CONST_158 = 2;
    static final int CONST_159 = 3;
    static final int CONST_160 = 4;
    static final int CONST_161 = 5;
    static final int CONST_162 = 6;
    static final int CONST_163 = 7;
    static final int CONST_164 = 8;
    static final int CONST_165 = 9;
    static final int CONST_166 = 10;
    /**
     * Several groups starting at zero follow one another from here, such as CONST_167 to CONST_184
     * counting 0 to 17. A value like 3 therefore appears under many names.
     */
    static final int CONST_167 = 0;
    static final int CONST_168 = 1;
    static final int CONST_169 = 2;
    static final int CONST_170 = 3;
    static final int CONST_171 = 4;
    static final int CONST_172 = 5;
    static final int CONST_173 = 6;
    static final int CONST_174 = 7;
    static final int CONST_175 = 8;
    static final int CONST_176 = 9;
    static final int CONST_177 = 10;
    static final int CONST_178 = 11;
    static final int CONST_179 = 12;
    static final int CONST_180 = 13;
    static final int CONST_181 = 14;
    static final int CONST_182 = 15;
    static final int CONST_183 = 16;
    static final int CONST_184 = 17;
    static final int CONST_185 = 0;
    static final int CONST_186 = 1;
    static final int CONST_187 = 2;
    static final int CONST_188 = 3;
    static final int CONST_189 = 4;
    static final int CONST_190 = 0;
    static final int CONST_191 = 1;
    static final int CONST_192 = 2;
    static final int CONST_193 = 3;
    static final int CONST_194 = 0;
    static final int CONST_195 = 1;
    static final int CONST_196 = 0;
    static final int CONST_197 = 0;
    static final int CONST_198 = 1;
    static final int CONST_199 = 2;
    static final int CONST_200 = 3;
    static final int CONST_201 = 0;
    static final int CONST_202 = 1;
    static final int CONST_203 = 0;
    static final int CONST_204 = 0;
    static final int CONST_205 = 0;
    static final int CONST_206 = 1;
    static final int CONST_207 = 0;
    static final int CONST_208 = 1;
    static final int CONST_209 = 0;
    static final int CONST_210 = 1;
    static final int CONST_211 = 0;
    static final int CONST_212 = 1;
    static final int CONST_213 = 0;
    static final int CONST_214 = 1;
    static final int CONST_215 = 2;
    static final int CONST_216 = 3;
    static final int CONST_217 = 4;
    static final int CONST_218 = 255;
    static final int CONST_219 = 0;
    static final int CONST_220 = 1;
    static final int CONST_221 = 2;
    static final int CONST_222 = 3;
    static final int CONST_223 = 4;
    static final int CONST_224 = 5;
    static final int CONST_225 = 6;
    static final int CONST_226 = 7;
    static final int CONST_227 = 8;
    static final int CONST_228 = 9;
    static final int CONST_229 = 10;
    static final int CONST_230 = 11;
    static final int CONST_231 = 12;
    static final int CONST_232 = 13;
    static final int CONST_233 = 14;
    static final int CONST_234 = 15;
    static final int CONST_235 = 16;
    static final int CONST_236 = 17;
    static final int CONST_237 = 18;
    static final int CONST_238 = 19;
    static final int CONST_239 = 20;
    static final int CONST_240 = 21;
    static final int CONST_241 = 22;
    static final int CONST_242 = 23;
    static final int CONST_243 = 24;
    static final int CONST_244 = 25;
    static final int CONST_245 = 26;
    static final int CONST_246 = 27;
    static final int CONST_247 = 28;
    static final int CONST_248 = 29;
    static final int CONST_249 = 30;
    static final int CONST_250 = 31;
    static final int CONST_251 = 32;
    static final int CONST_252 = 33;
    static final int CONST_253 = 0;
    static final int CONST_254 = 1;
    static final int CONST_255 = 2;
    static final int CONST_256 = 3;
    static final int CONST_257 = 4;
    static final int CONST_258 = 5;
    static final int CONST_259 = 6;
    static final int CONST_260 = 7;
    static final int CONST_261 = 8;
    static final int CONST_262 = 9;
    static final int CONST_263 = 10;
    static final int CONST_264 = 11;
    static final int CONST_265 = 196;
    static final int CONST_266 = 24;
    static final int CONST_267 = 0;
    static final int CONST_268 = 1;
    static final int CONST_269 = 2;
    static final int CONST_270 = 1;
    static final int CONST_271 = 2;
    static final int CONST_272 = 800;
    static final int CONST_273 = 0;
    static final int CONST_274 = 1;
    static final int CONST_275 = 2;
    static final int CONST_276 = 10;
    static final int CONST_277 = 36;
    static final int CONST_278 = 4;
    static final int CONST_279 = 1;
    static final int CONST_280 = 8;
    static final int CONST_281 = 0;
    static final int CONST_282 = 1;
    static final int CONST_283 = 2;
    static final int CONST_284 = 0;
    static final int CONST_285 = 1;
    static final int CONST_286 = 2;
    static final int CONST_287 = 3;
    static final int CONST_288 = 4;
    static final int CONST_289 = 80;
    static final int CONST_290 = 0;
    static final int CONST_291 = 1;
    static final int CONST_292 = 2;
    static final int CONST_293 = 3;
    static final int CONST_294 = 0;
    static final int CONST_295 = 1;
    static final int CONST_296 = 2;
    static final int CONST_297 = 3;
    static final int CONST_298 = 4;
    static final int CONST_299 = 5;
    static final int CONST_300 = 6;
    static final int CONST_301 = 7;
    static final int CONST_302 = 0;
    static final int CONST_303 = 1;
    static final int CONST_304 = 2;
    static final int CONST_305 = 0;
    static final int CONST_306 = 1;
    static final int CONST_307 = 2;
    static final int CONST_308 = 3;
    static final int CONST_309 = 0;
    static final int CONST_310 = 1;
    static final int CONST_311 = 70;
    static final int CONST_312 = 35;
    static final int CONST_313 = 35;
    static final int CONST_314 = 21;
    static final int CONST_315 = 0;
    static final int CONST_316 = 1;
    static final int CONST_317 = 2;
    static final int CONST_318 = 0;
    static final int CONST_319 = 1;
    static final int CONST_320 = 2;
    static final int CONST_321 = 5;
    static final int CONST_322 = 0;
    static final int CONST_323 = 1;
    static final int CONST_324 = 1;
    static final int CONST_325 = 2;
    static final int CONST_326 = 4;
    static final int CONST_327 = 8;
    static final int CONST_328 = 16;
    static final int CONST_329 = 32;
    static final int CONST_330 = 6;
    static final int CONST_331 = 5;
    static final int CONST_332 = 12;
    static final byte CONST_333 = 0;
    static final byte CONST_334 = 1;
    static final int CONST_335 = 125;
    static final int CONST_336 = 249;
    static final int CONST_337 = 250;
    static final int CONST_338 = 6;
    static final int CONST_339 = 500;
    static final int CONST_340 = 4000;
    static final int CONST_341 = 0;
    static final int CONST_342 = 1;
    static final int CONST_343 = 2;
    static final int CONST_344 = 0;
    static final int CONST_345 = 1;
    static final int CONST_346 = 2;
    static final int CONST_347 = 3;
    static final int CONST_348 = 4;
    static final int CONST_349 = 5;
    static final int CONST_350 = 6;
    static final int CONST_351 = 0;
    static final int CONST_352 = 1;
    static final int CONST_353 = 2;
    static final int CONST_354 = 3;
    static final int CONST_355 = 4;
    static final int CONST_356 = 5;
    static final int CONST_357 = 0;
    static final int CONST_358 = 1;
    static final int CONST_359 = 2;
    static final int CONST_360 = 3;
    static final int CONST_361 = 4;
    static final int CONST_362 = 5;
    static final int CONST_363 = 7;
    static final int CONST_364 = 2;
    static final int CONST_365 = 12;
    static final int CONST_366 = 14;
    static final int CONST_367 = 32;
    static final int CONST_368 = 0;
    static final int CONST_369 = 1;
    static final int CONST_370 = 2;
    static final int CONST_371 = 3;
    /**
     * CONST_372 is the only negative value declared in this class.
     */
    static final int CONST_372 = -10;
    static final int CONST_373 = 75;
    static final int CONST_374 = 230;
    static final int CONST_375 = 4;
    static final int CONST_376 = 0;
    static final int CONST_377 = 1;
    static final int CONST_378 = 2;
    static final int CONST_379 = 3;
    static final int CONST_380 = 4;
    static final int CONST_381 = 5;
    static final int CONST_382 = 6;
    static final int CONST_383 = 7;
    static final int CONST_384 = 8;
    static final int CONST_385 = 9;
    static final int CONST_386 = 10;
    static final int CONST_387 = 11;
    static final int CONST_388 = 12;
    static final int CONST_389 = 13;
    /**
     * CONST_390 at 8 breaks the rising run from CONST_376 at 0 to CONST_389 at 13, and CONST_391
     * resumes that run at 14.
     */
    static final int CONST_390 = 8;
    static final int CONST_391 = 14;
    static final int CONST_392 = 16;
    static final int CONST_393 = 128;
    static final int CONST_394 = 32;
    static final int CONST_395 = 256;
    static final int CONST_396 = 128;
    static final int CONST_397 = 20;
    static final int CONST_398 = 256;
    static final int CONST_399 = 0;
    static final int CONST_400 = 1;
    static final int CONST_401 = 2;
    static final int CONST_402 = 3;
    static final int CONST_403 = 4;
    static final int CONST_404 = 5;
    static final int CONST_405 = 6;
    static final int CONST_406 = 7;
    static final int CONST_407 = 8;
    static final int CONST_408 = 9;
    static final int CONST_409 = 10;
    static final int CONST_410 = 11;
    static final int CONST_411 = 12;
    static final int CONST_412 = 13;
    static final int CONST_413 = 14;
    /**
     * These are declared short. CONST_414 to CONST_422 count 0 to 8, then CONST_423 to CONST_472
     * count 100 to 149 without a gap, fifty values in all.
     */
    static final short CONST_414 = 0;
    static final short CONST_415 = 1;
    static final short CONST_416 = 2;
    static final short CONST_417 = 3;
    static final short CONST_418 = 4;
    static final short CONST_419 = 5;
    static final short CONST_420 = 6;
    static final short CONST_421 = 7;
    static final short CONST_422 = 8;
    static final short CONST_423 = 100;
    static final short CONST_424 = 101;
    static final short CONST_425 = 102;
    static final short CONST_426 = 103;
    static final short CONST_427 = 104;
    static final short CONST_428 = 105;
    static final short CONST_429 = 106;
    static final short CONST_430 = 107;
    static final short CONST_431 = 108;
    static final short CONST_432 = 109;
    static final short CONST_433 = 110;
    static final short CONST_434 = 111;
    static final short CONST_435 = 112;
    static final short CONST_436 = 113;
    static final short CONST_437 = 114;
    static final short CONST_438 = 115;
    static final short CONST_439 = 116;
    static final short CONST_440 = 117;
    static final short CONST_441 = 118;
    static final short CONST_442 = 119;
    static final short CONST_443 = 120;
    static final short CONST_444 = 121;
    static final short CONST_445 = 122;
    static final short CONST_446 = 123;
    static final short CONST_447 = 124;
    static final short CONST_448 = 125;
    static final short CONST_449 = 126;
    static final short CONST_450 = 127;
    static final short CONST_451 = 128;
    static final short CONST_452 = 129;
    static final short CONST_453 = 130;
    static final short CONST_454 = 131;
    static final short CONST_455 = 132;
    static final short CONST_456 = 133;
    static final short CONST_457 = 134;
    static final short CONST_458 = 135;
    static final short CONST_459 = 136;
    static final short CONST_460 = 137;
    static final short CONST_461 = 138;
    static final short CONST_462 = 139;
    static final short CONST_463 = 140;
    static final short CONST_464 = 141;
    static final short CONST_465 = 142;
    static final short CONST_466 = 143;
    static final short CONST_467 = 144;
    static final short CONST_468 = 145;
    static final short CONST_469 = 146;
    static final short CONST_470 = 147;
    static final short CONST_471 = 148;
    static final short CONST_472 = 149;
}
