/*
 * Immutable record of one remembered login: identity, login fields and eleven appearance numbers.
 * With no setters, ConfigManager changes an entry by building a new instance and replacing the old
 * one in the list.
 */
package app.ui;

/**
 * DTO para um personagem salvo.
 */
public final class SavedCharacter {
    public final String version;
    public final String name;
    public final String password;
    /**
     * Together with name, which is compared ignoring case, this identifies an entry in
     * ConfigManager's lookups.
     */
    public final int worldNr;
    public final int levelNr;
    /**
     * Set by ConfigManager.saveCharacter as "yyyy-MM-dd HH:mm"; loaded values keep whatever text
     * the XML held.
     */
    public final String lastLogin;
    public final String vocation;
    public final String gender;
    /**
     * Kept as text, not a boolean: new entries get "false", suspendCharacter acts only on "always"
     * (ignoring case) and replaces it with "suspended".
     */
    public final String savePassword;

    public final int lookType;
    public final int subOutfit;
    public final int hair;
    public final int skin;
    public final int body;
    public final int misc;

    public final int hairColor;
    public final int skinColor;
    public final int bodyColorOne;
    public final int bodyColorTwo;
    public final int miscColor;

    public SavedCharacter(String version, String name, String password, int worldNr,
            int levelNr, String lastLogin, String vocation, String gender, String savePassword,
            int lookType, int subOutfit, int hair, int skin, int body, int misc,
            int hairColor, int skinColor, int bodyColorOne, int bodyColorTwo, int miscColor) {
        this.version = version;
        this.name = name;
        this.password = password;
        this.worldNr = worldNr;
        this.levelNr = levelNr;
        this.lastLogin = lastLogin;
        this.vocation = vocation;
        this.gender = gender;
        this.savePassword = savePassword;
        this.lookType = lookType;
        this.subOutfit = subOutfit;
        this.hair = hair;
        this.skin = skin;
        this.body = body;
        this.misc = misc;
        this.hairColor = hairColor;
        this.skinColor = skinColor;
        this.bodyColorOne = bodyColorOne;
        this.bodyColorTwo = bodyColorTwo;
        this.miscColor = miscColor;
    }

    public SavedCharacter(String version, String name, String password, int worldNr,
            int levelNr, String lastLogin, String vocation, String gender, String savePassword) {
        // Leaves every appearance value at 0, the same result as missing attributes when loading.
        this(version, name, password, worldNr, levelNr, lastLogin, vocation, gender, savePassword,
                0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0);
    }
}
