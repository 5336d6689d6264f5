/*
 * Record of a name, note, kind and reward data, tied to its owning ActivityPage.
 */
package unnamed;

class PlayerEntry {

    String name;

    String note;

    byte kind;

    RewardData info;

    final ActivityPage owner;

    PlayerEntry(ActivityPage page) {
        this.owner = page;
    }
}
