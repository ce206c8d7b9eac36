// Stand-in for dcm4che 1.x (org.dcm4che.data.DcmParser), which no registry serves: reads a
// DICOM Part 10 file into the handler's dataset with PixelMed's DicomInputStream.
package org.dcm4che.data;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.stream.ImageInputStream;

import com.pixelmed.dicom.DicomException;
import com.pixelmed.dicom.DicomInputStream;

public class DcmParser {

    private final ImageInputStream stream;
    private Dataset handler;

    DcmParser(ImageInputStream prmStream) {
        stream = prmStream;
    }

    public void setDcmHandler(Dataset prmHandler) {
        handler = prmHandler;
    }

    /** Reads the whole file; the format is found from the file itself (as the caller's null and -1 ask). */
    public void parseDcmFile(Object prmFileFormat, int prmStopTag) throws IOException {
        InputStream in = new InputStream() {
            public int read() throws IOException {
                return stream.read();
            }

            public int read(byte[] prmBuffer, int prmOffset, int prmLength) throws IOException {
                return stream.read(prmBuffer, prmOffset, prmLength);
            }
        };
        try {
            handler.attributeList.read(new DicomInputStream(new BufferedInputStream(in)));
        } catch (DicomException ex) {
            throw new IOException(ex);
        }
    }
}
