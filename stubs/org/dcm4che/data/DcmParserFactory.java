// Stand-in for dcm4che 1.x (org.dcm4che.data.DcmParserFactory), which no registry serves.
package org.dcm4che.data;

import javax.imageio.stream.ImageInputStream;

public class DcmParserFactory {

    private static final DcmParserFactory instance = new DcmParserFactory();

    public static DcmParserFactory getInstance() {
        return instance;
    }

    public DcmParser newDcmParser(ImageInputStream prmStream) {
        return new DcmParser(prmStream);
    }
}
