/*
 * Maps smiley indices to drawable resources. Each EMOn constant holds the value n, and
 * getSmileyResource(n) looks up slot n of sIconIds, which lists R.drawable.smiley_0 to smiley_106
 * in order. The constants, the array order and the drawable suffixes must stay aligned; adding a
 * face means adding a constant and an array entry at the same position.
 */
package com.talbetec.tool;

import com.talbetec.R;

/**
 * The 107 system faces. EMOn is the face's index, getSmileyResource gives its drawable.
 */
public class Smileys {
	/**
	 * Each constant equals its own suffix, so EMO0 is 0 and EMO106 is 106; callers can pass the
	 * constant straight to getSmileyResource.
	 */
	public static final int EMO0 = 0;
	public static final int EMO1 = 1;
	public static final int EMO2 = 2;
	public static final int EMO3 = 3;
	public static final int EMO4 = 4;
	public static final int EMO5 = 5;
	public static final int EMO6 = 6;
	public static final int EMO7 = 7;
	public static final int EMO8 = 8;
	public static final int EMO9 = 9;
	public static final int EMO10 = 10;
	public static final int EMO11 = 11;
	public static final int EMO12 = 12;
	public static final int EMO13 = 13;
	public static final int EMO14 = 14;
	public static final int EMO15 = 15;
	public static final int EMO16 = 16;
	public static final int EMO17 = 17;
	public static final int EMO18 = 18;
	public static final int EMO19 = 19;
	public static final int EMO20 = 20;
	public static final int EMO21 = 21;
	public static final int EMO22 = 22;
	public static final int EMO23 = 23;
	public static final int EMO24 = 24;
	public static final int EMO25 = 25;
	public static final int EMO26 = 26;
	public static final int EMO27 = 27;
	public static final int EMO28 = 28;
	public static final int EMO29 = 29;
	public static final int EMO30 = 30;
	public static final int EMO31 = 31;
	public static final int EMO32 = 32;
	public static final int EMO33 = 33;
	public static final int EMO34 = 34;
	public static final int EMO35 = 35;
	public static final int EMO36 = 36;
	public static final int EMO37 = 37;
	public static final int EMO38 = 38;
	public static final int EMO39 = 39;
	public static final int EMO40 = 40;
	public static final int EMO41 = 41;
	public static final int EMO42 = 42;
	public static final int EMO43 = 43;
	public static final int EMO44 = 44;
	public static final int EMO45 = 45;
	public static final int EMO46 = 46;
	public static final int EMO47 = 47;
	public static final int EMO48 = 48;
	public static final int EMO49 = 49;
	public static final int EMO50 = 50;
	public static final int EMO51 = 51;
	public static final int EMO52 = 52;
	public static final int EMO53 = 53;
	public static final int EMO54 = 54;
	public static final int EMO55 = 55;
	public static final int EMO56 = 56;
	public static final int EMO57 = 57;
	public static final int EMO58 = 58;
	public static final int EMO59 = 59;
	public static final int EMO60 = 60;
	public static final int EMO61 = 61;
	public static final int EMO62 = 62;
	public static final int EMO63 = 63;
	public static final int EMO64 = 64;
	public static final int EMO65 = 65;
	public static final int EMO66 = 66;
	public static final int EMO67 = 67;
	public static final int EMO68 = 68;
	public static final int EMO69 = 69;
	public static final int EMO70 = 70;
	public static final int EMO71 = 71;
	public static final int EMO72 = 72;
	public static final int EMO73 = 73;
	public static final int EMO74 = 74;
	public static final int EMO75 = 75;
	public static final int EMO76 = 76;
	public static final int EMO77 = 77;
	public static final int EMO78 = 78;
	public static final int EMO79 = 79;
	public static final int EMO80 = 80;
	public static final int EMO81 = 81;
	public static final int EMO82 = 82;
	public static final int EMO83 = 83;
	public static final int EMO84 = 84;
	public static final int EMO85 = 85;
	public static final int EMO86 = 86;
	public static final int EMO87 = 87;
	public static final int EMO88 = 88;
	public static final int EMO89 = 89;
	public static final int EMO90 = 90;
	public static final int EMO91 = 91;
	public static final int EMO92 = 92;
	public static final int EMO93 = 93;
	public static final int EMO94 = 94;
	public static final int EMO95 = 95;
	public static final int EMO96 = 96;
	public static final int EMO97 = 97;
	public static final int EMO98 = 98;
	public static final int EMO99 = 99;
	public static final int EMO100 = 100;
	public static final int EMO101 = 101;
	public static final int EMO102 = 102;
	public static final int EMO103 = 103;
	public static final int EMO104 = 104;
	public static final int EMO105 = 105;
	/**
	 * The last valid index: the array holds 107 entries, indices 0 to 106.
	 */
	public static final int EMO106 = 106;

	/**
	 * Entry i is R.drawable.smiley_i, so the position is the lookup key. Inserting an entry in the
	 * middle would shift every later face onto the wrong index. The array has 17 rows of 6 plus a
	 * last row of 5, for 107 entries.
	 */
	private static final int[] sIconIds = {
		R.drawable.smiley_0, R.drawable.smiley_1, R.drawable.smiley_2, R.drawable.smiley_3, R.drawable.smiley_4, R.drawable.smiley_5,
		R.drawable.smiley_6, R.drawable.smiley_7, R.drawable.smiley_8, R.drawable.smiley_9, R.drawable.smiley_10, R.drawable.smiley_11,
		R.drawable.smiley_12, R.drawable.smiley_13, R.drawable.smiley_14, R.drawable.smiley_15, R.drawable.smiley_16, R.drawable.smiley_17,
		R.drawable.smiley_18, R.drawable.smiley_19, R.drawable.smiley_20, R.drawable.smiley_21, R.drawable.smiley_22, R.drawable.smiley_23,
		R.drawable.smiley_24, R.drawable.smiley_25, R.drawable.smiley_26, R.drawable.smiley_27, R.drawable.smiley_28, R.drawable.smiley_29,
		R.drawable.smiley_30, R.drawable.smiley_31, R.drawable.smiley_32, R.drawable.smiley_33, R.drawable.smiley_34, R.drawable.smiley_35,
		R.drawable.smiley_36, R.drawable.smiley_37, R.drawable.smiley_38, R.drawable.smiley_39, R.drawable.smiley_40, R.drawable.smiley_41,
		R.drawable.smiley_42, R.drawable.smiley_43, R.drawable.smiley_44, R.drawable.smiley_45, R.drawable.smiley_46, R.drawable.smiley_47,
		R.drawable.smiley_48, R.drawable.smiley_49, R.drawable.smiley_50, R.drawable.smiley_51, R.drawable.smiley_52, R.drawable.smiley_53,
		R.drawable.smiley_54, R.drawable.smiley_55, R.drawable.smiley_56, R.drawable.smiley_57, R.drawable.smiley_58, R.drawable.smiley_59,
		R.drawable.smiley_60, R.drawable.smiley_61, R.drawable.smiley_62, R.drawable.smiley_63, R.drawable.smiley_64, R.drawable.smiley_65,
		R.drawable.smiley_66, R.drawable.smiley_67, R.drawable.smiley_68, R.drawable.smiley_69, R.drawable.smiley_70, R.drawable.smiley_71,
		R.drawable.smiley_72, R.drawable.smiley_73, R.drawable.smiley_74, R.drawable.smiley_75, R.drawable.smiley_76, R.drawable.smiley_77,
		R.drawable.smiley_78, R.drawable.smiley_79, R.drawable.smiley_80, R.drawable.smiley_81, R.drawable.smiley_82, R.drawable.smiley_83,
		R.drawable.smiley_84, R.drawable.smiley_85, R.drawable.smiley_86, R.drawable.smiley_87, R.drawable.smiley_88, R.drawable.smiley_89,
		R.drawable.smiley_90, R.drawable.smiley_91, R.drawable.smiley_92, R.drawable.smiley_93, R.drawable.smiley_94, R.drawable.smiley_95,
		R.drawable.smiley_96, R.drawable.smiley_97, R.drawable.smiley_98, R.drawable.smiley_99, R.drawable.smiley_100, R.drawable.smiley_101,
		R.drawable.smiley_102, R.drawable.smiley_103, R.drawable.smiley_104, R.drawable.smiley_105, R.drawable.smiley_106
	};

	/**
	 * Example: getSmileyResource(Smileys.EMO5) reads sIconIds[5], which is R.drawable.smiley_5.
	 */
	public static int getSmileyResource(int which) {
		// There is no bounds check: a value below 0 or above 106 throws
		// ArrayIndexOutOfBoundsException.
		return sIconIds[which];
	}
}
