/*
 * Four constants; their declaration order sets each one's ordinal().
 */
package app.ui;

public enum ChatMode {
   LOCAL,
   PRIVATE,
   GUILD,
   GLOBAL;
}
