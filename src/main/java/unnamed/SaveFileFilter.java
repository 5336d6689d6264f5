/*
 * Accepts file names made of the prefix, an optional integer and the .dat suffix. With prefix
 * save, save3.dat and save.dat pass, while saveA.dat and save3.txt fail.
 */
package unnamed;

import java.io.File;
import java.io.FilenameFilter;

class SaveFileFilter implements FilenameFilter {

    private String prefix;

    public SaveFileFilter(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public boolean accept(File dir, String name) {
        boolean valid = true;
        if (name.startsWith(this.prefix)) {
            String numberPart = name.substring(this.prefix.length());
            if (numberPart.endsWith(".dat")) {
                numberPart = numberPart.substring(0, numberPart.length() - ".dat".length());
                // An empty number part is accepted, and Integer.parseInt also accepts a leading
                // sign, so save-1.dat passes.
                if (numberPart.length() != 0) {
                    try {
                        Integer.parseInt(numberPart);
                    } catch (NumberFormatException ex) {
                        valid = false;
                    }
                }
            } else {
                valid = false;
            }
        } else {
            valid = false;
        }

        return valid;
    }
}
