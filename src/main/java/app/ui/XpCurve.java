package app.ui;

public final class XpCurve {

    public static long getXpForLevel(int level) {
        if (level <= 1) {
            return 0;
        }   // end of if (level)

        // 4th-degree polynomial curve
        double rawXp = (5.0 / 6.0) * Math.pow(level, 4) - (5.0 * Math.pow(level, 3)) + 
                (19.0 + (1.0 / 6.0)) * Math.pow(level, 2) - 
                (5.0 * 5.0) * level + 10.0;
        return Math.round(rawXp);
    }   // end of getXpForLevel

}   // end of class XpCurve
