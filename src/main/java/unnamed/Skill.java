/*
 * Plain holder of a label, a text and a short kind code.
 */
package unnamed;

class Skill {

	String label;
	String text;
	short kind;

	Skill() {

	}

}
