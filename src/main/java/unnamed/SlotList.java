/*
 * Holds up to three role sprites packed from index 0, pointing each stored sprite's chain back at
 * this list; after an append or removal the first entry's updateSpeed runs.
 */
package unnamed;

class SlotList {
   int count;
   public RoleSprite[] entries;

   public SlotList() {
      this.count = 0;
      this.entries = new RoleSprite[3];
   }

   /**
    * A role matching index 0 is never replaced and may be appended again; when full, the sprite is
    * not stored though its mountState is still reset. Replacing returns before updateSpeed.
    */
   public void add(RoleSprite sprite) {
      // an entry with the same role past the first slot is replaced
      for(int index = 1; index < this.count; ++index) {
         if(this.entries[index].roleId == sprite.roleId) {
            this.entries[index] = sprite;
            sprite.chain = this;
            this.entries[index].mountState = 0;
            return;
         }
      }

      sprite.mountState = 0;
      if(this.count < 3) {
         this.entries[this.count++] = sprite;
         sprite.chain = this;
      }

      this.entries[0].updateSpeed();
   }

   /**
    * Removes the first entry with the same roleId by shifting later entries left and clearing the
    * last slot; an unknown role changes nothing.
    */
   public void remove(RoleSprite sprite) {
      int index = 0;

      while(true) {
         if(index >= this.count) {
            index = -1;
            break;
         }

         if(this.entries[index].roleId == sprite.roleId) {
            break;
         }

         ++index;
      }

      if(index != -1) {
         this.entries[index] = null;

         for(; index < this.count - 1; ++index) {
            this.entries[index] = this.entries[index + 1];
         }

         this.entries[this.count - 1] = null;
         --this.count;
         if(this.count > 0) {
            this.entries[0].updateSpeed();
         }
      }
   }
}
