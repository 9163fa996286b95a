/*
 * Mutable set of profile fields. The constructor creates empty tags, ids, pending and messages
 * lists, so these start non-null, while rank starts as null.
 */
package app.ui;

import java.util.ArrayList;
import java.util.List;

 final class ProfileData
 {
   String label;
   String title;
   final List tags;
   final List ids;
   final List pending;
   String description;
   List messages;
   SessionInfo session;
   String note;
   String owner;
   long lastModified;
   Integer rank;

   ProfileData()
   {
     tags = new ArrayList<>();
     ids = new ArrayList<>();
     pending = new ArrayList<>();
     rank = null;
     messages = new ArrayList<>();
   }
 }
