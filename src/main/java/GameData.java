/**
 * Static data tables: track names, driver names, colour values and resource ids.
 */
public interface GameData {

    // String ids of the mode titles, one per game mode
    int[] modeTitleIds = {570360169, 570360170, 570360171, 570360172, 570360173};

    // Display names for each level slot
    String[] trackNames = {
        "Thunderhead", "Frozen Fortress", "The Dunes ", "Lost World",
        "Fuji Helexicon", "Caspian Run", "Grand Prix"
    };

    // Position column header labels
    String[] positionLabels = {"Pos", "1st", "2nd", "3rd"};

    /**
     * There are six entries, the same count as driverNames.
     */
    int[] penaltyValues = {-15, -14, -15, -15, -15, -16};

    /**
     * There are ten entries, each from 1 to 3.
     */
    int[] requiredRanks = {3, 3, 3, 2, 2, 2, 1, 2, 2, 1};

    /**
     * There are seven entries, the same count as trackNames. The last two are -1.
     */
    int[] driverUnlocks = {1, 2, 3, 4, 5, -1, -1};

    // Identity mapping over seven slots
    int[] sequence = {0, 1, 2, 3, 4, 5, 6};

    /**
     * There are seven entries, one per trackNames slot by count. The same id is reused across
     * several slots.
     */
    int[] musicIds = {722338055, 722338056, 722338055, 722338057, 722338057, 722338056, 722338055};

    // Driver name strings
    String[] driverNames = {"Mach 6", "\"Cannonball\" Taylor", "Racer X", "Gray Ghost", "Snake Oiler", "Prince Kabala"};

    /**
     * There are 24 entries in four rows of six, and six matches the number of driverNames.
     */
    int[] driverStats = {
        60, 100, 75, 80, 55, 65,
        65, 70, 75, 70, 70, 75,
        60, 75, 55, 65, 85, 60,
        75, 80, 70, 70, 60, 70
    };

    // RGB colour values, one per slot
    int[] skyColors = {4928558, 14809076, 5399415, 6394830, 6796520, 9332137, 4021404};

    // RGB colour values, one per slot
    int[] groundColors = Init.initGroundColors();

    /**
     * The value is filled by Init when the interface is initialized. Fields initialize in textual
     * order, and Init depends on no other field.
     */
    int[] backdropIds = Init.initBackdropIds();

    /**
     * There are 35 ids, several of them repeated.
     */
    int[] textureIds = {
        571277595, 571277596, 571277587,
        571277596, 571277597, 571277593,
        571277594, 571277598, 571277594,
        571277599, 571277600, 571277601,
        571277587, 571277601, 571277602,
        571277603, 571277604, 571277587,
        571277604, 571277605, 571277590,
        571277587, 571277591, 571277591,
        571277592, 571277606, 571277607,
        571277587, 571277607, 571277608,
        571277586, 571277587, 571277588,
        571277588, 571277589
    };

    // Resource ids; -1 marks an empty slot
    int[] trackCodes = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
        -1, 587923759, 587923760, 587923761, 587923762, 587399597, 587399598, 587399599, 587399600, 587399601,
        587399602
    };

    // Resource ids; -1 marks an empty slot
    int[] flagIds = {
        570818942, 570818943, -1, 570818944, -1,
        570818945, 570818946, 570818947, 570818948, 570818949,
        570818950, 570818951, 570818952, -1, -1,
        570818970, -1, 570818953, -1, 570818954, -1,
        570818955, -1, -1, -1, 570818956, 570818957,
        -1, -1, -1, -1, 570818958, -1, 570818959,
        570818960, 570818961, 570818962, 570818963,
        570818964, 570818965, 570818966, 570818967,
        570818968, 570818969, 570818970, 570818971,
        -1, 570818972, 570818973, 570818974,
        -1, -1, -1, -1, 570818975, 570818976,
        570818977, 570818978, 570556839, 570556840,
        570556841, 570556842, 570556843, 570556844,
        571212211, 571212212, 571212213, 571212214,
        571212215, 571212216
    };

    // Colour pairs, one per slot (initialized below)
    int[][] sparkColors = Init.initSparkColors();

    // Always true; evaluated during interface initialization
    boolean stepsReady = Init.initSteps();

    // Initializers of the tables above: a CLDC interface holds no static methods
    final class Init {
        /**
         * Each call builds a new array. The interface field calls it once, during interface
         * initialization.
         */
        static int[] initGroundColors() {
            return new int[]{3354406, 13891322, 15964223, 15327190, 294255, 13418949, 1512728};
        }

        static int[] initBackdropIds() {
            return new int[]{570753550, 570753544, 570753514, 570753521,
                570753549, 570753500, 570753519};
        }

        static int[][] initSparkColors() {
            return new int[][]{
                {16776960, 16737792},
                {11532021, 10267563},
                {16776960, 16737792},
                {16776960, 16737792},
                {16776960, 16737792},
                {16776960, 16737792},
                {16776960, 16737792}
            };
        }

        /**
         * This always returns true.
         */
        static boolean initSteps() {
            return true;
        }
    }

}
