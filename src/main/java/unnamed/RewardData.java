/*
 * The navigation target of an activity entry. A value of -1 means no navigation.
 */
package unnamed;

class RewardData {
	String text;
	short value;
	byte level;
	byte rank;
}
