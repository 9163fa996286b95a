/*
 * Holds a slot's enabled flag, name, count and bonus ticks.
 */
package app.ui;

 final class SlotState
 {
  boolean enabled;
   String name;
   int count;
   int bonusTicks;
 }
