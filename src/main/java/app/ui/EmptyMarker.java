/*
 * Class with no members, used as the type of ChunkIndex's marker field.
 */
package app.ui;

 final class EmptyMarker {}
