/*
 * Checks how FileName splits a path: the suffix starts at the last dot, so "a.tar.gz" keeps
 * "a.tar" as its name, and a bare name gets an empty parent and suffix.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FileNameTest {

    @Test
    public void lastDotSplitsAndBareNamesHaveNoParent() {
        FileName archive = new FileName("/tmp/files/a.tar.gz");
        assertEquals("/tmp/files", archive.parent);
        assertEquals("a.tar", archive.name);
        assertEquals(".gz", archive.suffix);

        FileName bare = new FileName("README");
        assertEquals("", bare.parent);
        assertEquals("README", bare.name);
        assertEquals("", bare.suffix);
    }
}
