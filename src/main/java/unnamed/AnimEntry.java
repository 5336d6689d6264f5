/*
 * Mutable data record; only the owning role is fixed, set at construction.
 */
package unnamed;

class AnimEntry {
   short maxValue;
   String text;
   final Role owner;
   short minValue;
   int value;
   byte kind;
   byte level;
   Animation target;

   AnimEntry(Role owner) {
      this.owner = owner;
   }
}
