/*
 * Splits a path into its parent directory (empty when there is none), the base name, and the
 * suffix from the last dot onward, dot included.
 */
import java.io.File;

public class FileName {
    public String parent, name, suffix;

    public FileName( String fileName )  {
        File f = new File(fileName);
        name = f.getName();
        parent = f.getParent();
        if ( parent == null ) parent = "";
        int pos = name.lastIndexOf('.');
        // names without an extension get an empty suffix
        if ( pos < 0 ) pos = name.length();
        // For example, "a.tar.gz" gives name "a.tar" and suffix ".gz", while ".cfg" gives an empty
        // name.
        suffix = name.substring(pos, name.length());
        name = name.substring(0, pos);
    }
}
