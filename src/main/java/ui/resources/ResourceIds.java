/*
 * Gathers fixed integer constants and integer arrays in one holder with no behaviour: nothing here
 * computes or runs, and other code reads each field directly by name. The scalar fields are
 * compile-time constants, so javac copies their values into every class that references them, and
 * a changed value here only reaches those classes after they are recompiled. Many scalars repeat a
 * value, so a value alone does not tell which name it came from. Each array's listing order fixes
 * the position of every entry it holds.
 */
package ui.resources;

/**
 * Declared final, so it cannot be subclassed; it has no instance fields or methods, so all access
 * goes through the static members below.
 */
public final class ResourceIds {
    /**
     * Scalar values are not unique across names: resIdA, resIdArr0, resIdArr6Item1, resIdString17
     * and resIdString18 all equal 1. Two such constants can never both be case labels in one
     * switch, because duplicate case labels fail to compile.
     */
    public static final int resIdA = 1;
    /**
     * No arithmetic rule links the paired names: resIdArr0 to resIdArr0Item0 goes from 1 to 20,
     * but resIdArr6Item0 to resIdArr6Item1 goes from 9 to 1, so each value must be read from its
     * own field rather than computed from a partner.
     */
    public static final int resIdArr0 = 1;
    public static final int resIdArr0Item0 = 20;
    public static final int resIdB = 2;
    public static final int resIdArr1 = 2;
    public static final int resIdArr1Item0 = 21;
    public static final int resIdC = 3;
    public static final int resIdArr2 = 3;
    public static final int resIdArr2Item0 = 22;
    public static final int resIdArr3Item0 = 4;
    public static final int resIdArr3Item1 = 23;
    public static final int resIdArr4Item0 = 5;
    public static final int resIdArr4Item1 = 24;
    public static final int resIdArr5Item0 = 6;
    public static final int resIdArr9Item0 = 7;
    /**
     * resIda and resIdA differ only by letter case; Java treats them as separate fields, and they
     * hold different values (8 versus 1), as do resIdb (0) and resIdB (2). A case slip when typing
     * either name compiles and silently picks the other value.
     */
    public static final int resIda = 8;
    public static final int resIdb = 0;
    public static final int resIdArr6Item0 = 9;
    public static final int resIdArr6Item1 = 1;
    public static final int resIdArr7Item0 = 10;
    public static final int resIdArr7Item1 = 2;
    public static final int resIdArr8Item0 = 11;
    public static final int resIdArr8Item1 = 3;
    /**
     * The resIdString constants are not sequential and repeat often: 0 alone is held by
     * resIdString5, resIdString7, resIdString9 and ten more. Any lookup keyed by these values
     * rather than by field name cannot tell those names apart.
     */
    public static final int resIdString0 = 4;
    public static final int resIdString1 = 5;
    public static final int resIdString2 = 6;
    public static final int resIdString3 = 7;
    public static final int resIdString4 = 8;
    public static final int resIdString5 = 0;
    public static final int resIdString6 = 9;
    public static final int resIdString7 = 0;
    public static final int resIdString8 = 11;
    public static final int resIdString9 = 0;
    public static final int resIdString10 = 12;
    public static final int resIdString11 = 13;
    public static final int resIdString12 = 14;
    public static final int resIdString13 = 15;
    public static final int resIdString14 = 0;
    public static final int resIdString15 = 0;
    public static final int resIdString16 = 16;
    public static final int resIdString17 = 1;
    public static final int resIdString18 = 1;
    public static final int resIdString19 = 17;
    public static final int resIdString20 = 2;
    public static final int resIdString21 = 2;
    public static final int resIdString22 = 18;
    public static final int resIdString23 = 19;
    public static final int resIdString24 = 20;
    public static final int resIdString25 = 21;
    public static final int resIdString26 = 0;
    public static final int resIdString27 = 22;
    public static final int resIdString28 = 0;
    public static final int resIdString29 = 1;
    public static final int resIdString30 = 23;
    public static final int resIdString31 = 1;
    public static final int resIdString32 = 2;
    public static final int resIdString33 = 24;
    public static final int resIdString34 = 2;
    public static final int resIdString35 = 25;
    public static final int resIdString36 = 3;
    public static final int resIdString37 = 0;
    public static final int resIdString38 = 26;
    public static final int resIdString39 = 0;
    public static final int resIdString40 = 4;
    public static final int resIdString41 = 1;
    public static final int resIdString42 = 27;
    public static final int resIdString43 = 1;
    public static final int resIdString44 = 5;
    public static final int resIdString45 = 2;
    public static final int resIdString46 = 2;
    public static final int resIdString47 = 6;
    public static final int resIdString48 = 3;
    public static final int resIdString49 = 0;
    public static final int resIdString50 = 3;
    public static final int resIdString51 = 7;
    public static final int resIdString52 = 4;
    public static final int resIdString53 = 1;
    public static final int resIdString54 = 4;
    public static final int resIdString55 = 8;
    public static final int resIdString56 = 5;
    public static final int resIdString57 = 2;
    public static final int resIdString58 = 5;
    public static final int resIdString59 = 9;
    public static final int resIdString60 = 6;
    public static final int resIdString61 = 10;
    public static final int resIdString62 = 7;
    public static final int resIdString63 = 11;
    public static final int resIdString64 = 8;
    public static final int resIdString65 = 0;
    public static final int resIdString66 = 12;
    public static final int resIdString67 = 9;
    public static final int resIdString68 = 1;
    public static final int resIdString69 = 13;
    public static final int resIdString70 = 10;
    public static final int resIdString71 = 14;
    public static final int resIdString72 = 11;
    public static final int resIdString73 = 15;
    public static final int resIdString74 = 12;
    public static final int resIdString75 = 13;
    public static final int resIdString76 = 14;
    public static final int resIdString77 = 15;
    public static final int resIdString78 = 16;
    public static final int resIdString79 = 17;
    public static final int resIdString80 = 18;
    /**
     * resIdString81 and resIdString82 drop back to 0 between resIdString80 (18) and resIdString83
     * (19), so values in this run cannot be assumed to rise with the number in the name.
     */
    public static final int resIdString81 = 0;
    public static final int resIdString82 = 0;
    public static final int resIdString83 = 19;

    /**
     * Each array here is static final, but final fixes only which array the name refers to, not
     * its elements, so every holder of the reference sees any element write made through it.
     * attrSetA has 29 entries listed in ascending order.
     */
    public static final int[] attrSetA = {2130968638, 2130968639, 2130968640, 2130968801, 2130968802, 2130968803, 2130968804, 2130968805, 2130968806, 2130968820, 2130968827, 2130968828, 2130968895, 2130968969, 2130968974, 2130968979, 2130968980, 2130968982, 2130968995, 2130969005, 2130969095, 2130969152, 2130969170, 2130969174, 2130969175, 2130969250, 2130969253, 2130969324, 2130969334};
    /**
     * One-element array; its value 16842931 also opens attrSetMU and attrSetA0, so index 0 of any
     * of these three yields the same number.
     */
    public static final int[] attrSetB = {16842931};
    /**
     * Its single entry 16843071 is also the first entry of attrSetEU.
     */
    public static final int[] attrSetC = {16843071};
    /**
     * Five of these six entries, all except 2130968775, also appear in attrSetA in the same
     * relative order.
     */
    public static final int[] attrSetD = {2130968638, 2130968639, 2130968775, 2130968969, 2130969253, 2130969334};
    public static final int[] attrSetE = {2130968902, 2130968996};
    /**
     * In this array, and in every other array here that mixes both ranges, values below 16845000
     * come before values above 2130968000, in line with the ascending order in which entries are
     * listed.
     */
    public static final int[] attrSetF = {16842994, 2130968674, 2130968675, 2130969084, 2130969085, 2130969149, 2130969226, 2130969227};
    public static final int[] attrSetG = {16842964, 16843919, 16844096, 2130968895, 2130968903, 2130969077};
    public static final int[] attrSetN = {2130969240, 2130969241, 2130969242, 2130969243};
    public static final int[] attrSetO = {2130969075, 2130969076};
    public static final int[] attrSetR = {16843033, 2130969237, 2130969322, 2130969323};
    public static final int[] attrSetS = {16843074, 2130969319, 2130969320, 2130969321};
    /**
     * Holds only smaller-range values; its first entry 16842804 also opens attrSetU, attrSetFU and
     * attrSetI2.
     */
    public static final int[] attrSetT = {16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667};
    /**
     * Its 22 entries include 2130968947, 2130968956, 2130969286 and 2130969312, the same four
     * larger-range values that close attrSetF1b, in the same order.
     */
    public static final int[] attrSetU = {16842804, 2130968633, 2130968634, 2130968635, 2130968636, 2130968637, 2130968832, 2130968833, 2130968834, 2130968835, 2130968837, 2130968838, 2130968839, 2130968840, 2130968896, 2130968942, 2130968947, 2130968956, 2130969014, 2130969078, 2130969286, 2130969312};
    /**
     * The largest array in the file, listed in ascending order; inserting a value anywhere shifts
     * the index of every later entry by one.
     */
    public static final int[] attrSetV = {16842839, 16842926, 2130968580, 2130968581, 2130968582, 2130968583, 2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968589, 2130968590, 2130968591, 2130968592, 2130968594, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600, 2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606, 2130968607, 2130968608, 2130968609, 2130968610, 2130968611, 2130968612, 2130968615, 2130968617, 2130968618, 2130968619, 2130968620, 2130968630, 2130968653, 2130968667, 2130968668, 2130968669, 2130968670, 2130968671, 2130968677, 2130968678, 2130968739, 2130968744, 2130968781, 2130968782, 2130968783, 2130968784, 2130968785, 2130968786, 2130968787, 2130968788, 2130968789, 2130968792, 2130968813, 2130968822, 2130968823, 2130968824, 2130968829, 2130968831, 2130968842, 2130968843, 2130968861, 2130968862, 2130968863, 2130968979, 2130968993, 2130969080, 2130969081, 2130969082, 2130969083, 2130969086, 2130969087, 2130969088, 2130969089, 2130969090, 2130969091, 2130969092, 2130969093, 2130969094, 2130969161, 2130969162, 2130969163, 2130969169, 2130969171, 2130969179, 2130969180, 2130969181, 2130969182, 2130969196, 2130969197, 2130969198, 2130969199, 2130969234, 2130969235, 2130969257, 2130969297, 2130969298, 2130969299, 2130969300, 2130969302, 2130969303, 2130969304, 2130969305, 2130969308, 2130969309, 2130969336, 2130969337, 2130969338, 2130969339, 2130969350, 2130969352, 2130969353, 2130969354, 2130969355, 2130969356, 2130969357, 2130969358, 2130969359, 2130969360, 2130969361};
    public static final int[] attrSetW = {2130968641, 2130968911, 2130968912, 2130968913, 2130968914, 2130968975};
    public static final int[] attrSetX = {2130968895, 2130968999, 2130969001, 2130969003, 2130969004, 2130969008, 2130969009, 2130969010, 2130969013, 2130969104};
    public static final int[] attrSetY = {2130968647, 2130968648, 2130968650, 2130968651};
    /**
     * Single-entry arrays such as this one, attrSetB, attrSetC, attrSetQU, attrSetM0, attrSetP0
     * and attrSetR0 have only index 0; reading any other index throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final int[] attrSetDU = {2130968625};
    public static final int[] attrSetEU = {16843071, 16843072, 2130968728, 2130968729, 2130968730, 2130968731, 2130968732, 2130968733, 2130968807, 2130968808, 2130968809, 2130968810, 2130968811};
    public static final int[] attrSetFU = {16842804, 16842923, 16843039, 16843087, 16843237, 2130968741, 2130968742, 2130968743, 2130968745, 2130968746, 2130968747, 2130968749, 2130968750, 2130968751, 2130968752, 2130968753, 2130968754, 2130968759, 2130968760, 2130968761, 2130968768, 2130968769, 2130968770, 2130968771, 2130968772, 2130968773, 2130968774, 2130968973, 2130968983, 2130968987, 2130969185, 2130969224, 2130969310, 2130969313};
    public static final int[] attrSetGU = {2130968740, 2130968755, 2130968756, 2130968757, 2130969228, 2130969229};
    public static final int[] attrSetHU = {2130968778, 2130968779, 2130968812, 2130968904, 2130968905, 2130968906, 2130968907, 2130968908, 2130968909, 2130968910, 2130969191, 2130969193, 2130969245, 2130969324, 2130969325, 2130969335};
    public static final int[] attrSetIU = {2130969020, 2130969021};
    public static final int[] attrSetJU = {16843173, 16843551, 16844359, 2130968626, 2130969012};
    public static final int[] attrSetKU = {16843015, 2130968672, 2130968679, 2130968680};
    public static final int[] attrSetLU = {2130969011, 2130969244};
    public static final int[] attrSetMU = {16842931, 2130969017, 2130969018, 2130969019, 2130969063, 2130969072, 2130969073};
    /**
     * Matches exactly the first two entries of attrSetU0, 2130968656 and 2130968657.
     */
    public static final int[] attrSetNU = {2130968656, 2130968657};
    public static final int[] attrSetOU = {2130968628, 2130968629, 2130968643, 2130968780, 2130968836, 2130968966, 2130969233, 2130969315};
    public static final int[] attrSetPU = {2130968641, 2130968642, 2130968652, 2130968895, 2130968915, 2130968916, 2130968917, 2130968918, 2130968919, 2130968920, 2130968921, 2130968922, 2130968923, 2130968924, 2130968925, 2130968926, 2130968927, 2130968928, 2130968929, 2130968930, 2130968931, 2130968932, 2130968933, 2130968934, 2130968935, 2130968936, 2130968973, 2130968981, 2130969102, 2130969173, 2130969185, 2130969224, 2130969346};
    public static final int[] attrSetQU = {2130968646};
    public static final int[] attrSetSU = {2130969006, 2130969079};
    public static final int[] attrSetTU = {2130968948, 2130968949, 2130968950, 2130968951, 2130968952, 2130968953, 2130968954};
    public static final int[] attrSetUU = {16844082, 16844083, 16844095, 16844143, 16844144, 2130968946, 2130968955, 2130968956, 2130968957, 2130969345};
    public static final int[] attrSetVU = {16843017, 16843264, 2130968958};
    public static final int[] attrSetZU = {16842927, 16842948, 16843046, 16843047, 16843048, 2130968828, 2130968830, 2130969103, 2130969223};
    public static final int[] attrSetA0 = {16842931, 16842996, 16842997, 16843137};
    public static final int[] attrSetB0 = {16843436, 16843437};
    public static final int[] attrSetC0 = {16843191, 16843192, 16843193, 16843194, 2130968641, 2130968642, 2130968815, 2130968982, 2130968984, 2130968985, 2130968986, 2130968988, 2130968989, 2130969185, 2130969246, 2130969247};
    /**
     * Repeats the last two entries of attrSetC0, but each array initializer creates its own array
     * object, so a change to an element of one is not visible through the other.
     */
    public static final int[] attrSetT0 = {2130969246, 2130969247};
    /**
     * Contains 2130969230, the first entry of attrSetU0b, but not that array's second value
     * 2130969231.
     */
    public static final int[] attrSetU0 = {2130968656, 2130968657, 2130968748, 2130968758, 2130968762, 2130968781, 2130968782, 2130968788, 2130968789, 2130968791, 2130968863, 2130968945, 2130969098, 2130969099, 2130969153, 2130969192, 2130969230, 2130969282, 2130969287, 2130969288, 2130969289, 2130969290, 2130969291, 2130969292, 2130969293, 2130969294, 2130969295, 2130969296, 2130969301, 2130969306, 2130969307, 2130969311};
    public static final int[] attrSetV0 = {16842766, 16842960, 16843156, 16843230, 16843231, 16843232};
    public static final int[] attrSetW0 = {16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234, 16843235, 16843236, 16843237, 16843375, 2130968593, 2130968613, 2130968614, 2130968627, 2130968800, 2130968988, 2130968989, 2130969155, 2130969222, 2130969340};
    public static final int[] attrSetX0 = {16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969172, 2130969248};
    public static final int[] attrSetY0 = {16842964, 16842973, 16843039, 2130968895, 2130968968, 2130968999, 2130969000, 2130969002, 2130969004, 2130969007, 2130969010, 2130969104};
    public static final int[] attrSetL0 = {16843126, 16843465, 2130969156};
    public static final int[] attrSetM0 = {2130969239};
    public static final int[] attrSetN0 = {2130969157, 2130969160};
    public static final int[] attrSetO0 = {16842948, 16842987, 16842993, 2130968937, 2130968938, 2130968939, 2130968940, 2130968941, 2130969016, 2130969184, 2130969232, 2130969238};
    public static final int[] attrSetP0 = {2130968997};
    public static final int[] attrSetR0 = {2130968649};
    /**
     * Shares no value with attrSetT0 despite the similar name, so the two cannot stand in for each
     * other.
     */
    public static final int[] attrSetT0b = {16842970, 16843039, 16843296, 16843364, 2130968768, 2130968796, 2130968821, 2130968967, 2130968990, 2130969015, 2130969176, 2130969177, 2130969194, 2130969195, 2130969249, 2130969254, 2130969351};
    public static final int[] attrSetU0b = {2130969230, 2130969231};
    public static final int[] attrSetV0b = {16843039, 2130968895, 2130969100};
    public static final int[] attrSetZ0 = {16842930, 16843126, 16843131, 16843362, 2130969170};
    public static final int[] attrSetA1 = {16843044, 16843045, 16843074, 2130969225, 2130969236, 2130969255, 2130969256, 2130969258, 2130969316, 2130969317, 2130969318, 2130969341, 2130969342, 2130969343};
    public static final int[] attrSetB1 = {16842754, 16842994, 16843087};
    /**
     * Its 25 entries run consecutively from 2130969259 to 2130969285, except that 2130969271 and
     * 2130969282 are absent.
     */
    public static final int[] attrSetF1 = {2130969259, 2130969260, 2130969261, 2130969262, 2130969263, 2130969264, 2130969265, 2130969266, 2130969267, 2130969268, 2130969269, 2130969270, 2130969272, 2130969273, 2130969274, 2130969275, 2130969276, 2130969277, 2130969278, 2130969279, 2130969280, 2130969281, 2130969283, 2130969284, 2130969285};
    /**
     * Shares no value with attrSetF1 despite the similar name; its six entries from 16842901 to
     * 16842907 skip 16842905.
     */
    public static final int[] attrSetF1b = {16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107, 16843108, 16843692, 16844165, 2130968947, 2130968956, 2130969286, 2130969312};
    public static final int[] attrSetG1 = {16842906, 16843088, 2130968658, 2130968659, 2130968660, 2130968661, 2130968662, 2130968663, 2130968664, 2130968665, 2130968666, 2130968816, 2130968817, 2130968818, 2130968819, 2130968900, 2130968901, 2130968970, 2130968971, 2130968972, 2130968976, 2130968977, 2130968978, 2130969164, 2130969165, 2130969166, 2130969167, 2130969168};
    public static final int[] attrSetI2 = {16842804, 2130968898, 2130968899};
    /**
     * The run 2130968801 through 2130968806 also appears, in the same order, in attrSetA, and
     * 2130969324 appears in attrSetA and attrSetHU.
     */
    public static final int[] attrSetM2 = {16842927, 16843072, 2130968673, 2130968776, 2130968777, 2130968801, 2130968802, 2130968803, 2130968804, 2130968805, 2130968806, 2130969095, 2130969096, 2130969101, 2130969104, 2130969150, 2130969151, 2130969170, 2130969250, 2130969251, 2130969252, 2130969324, 2130969326, 2130969327, 2130969328, 2130969329, 2130969330, 2130969331, 2130969332, 2130969333};
    public static final int[] attrSetN2 = {16842752, 16842970, 2130969158, 2130969159, 2130969314};
    /**
     * Ends with 2130968641 and 2130968642, the same two values that open attrSetPU and that also
     * sit inside attrSetC0.
     */
    public static final int[] attrSetO2 = {16842964, 2130968641, 2130968642};
    /**
     * Three smaller-range values: 16842960 also appears in attrSetV0 and attrSetW0, and 16842994
     * in attrSetF and attrSetB1.
     */
    public static final int[] attrSetP2 = {16842960, 16842994, 16842995};
}
