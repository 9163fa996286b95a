/*
 * Mutable record of a unit, its position, a timestamp and an attack id.
 */
package app.ui;

final class SpawnRecord {
    BattleUnitView unit;
    float x, y;
    long timestamp;
    int attackId;
}
