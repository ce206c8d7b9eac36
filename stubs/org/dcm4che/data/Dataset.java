// Stand-in for dcm4che 1.x (org.dcm4che.data.Dataset), which no registry serves: the members
// that DicomRandomizer calls, handing on to PixelMed's AttributeList.
package org.dcm4che.data;

import java.io.IOException;
import java.io.OutputStream;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.AttributeTag;
import com.pixelmed.dicom.DicomException;
import com.pixelmed.dicom.IntegerStringAttribute;
import com.pixelmed.dicom.PersonNameAttribute;
import com.pixelmed.dicom.ShortTextAttribute;

public class Dataset {

    final AttributeList attributeList = new AttributeList();

    /** The dataset itself is the handler that DcmParser fills. */
    public Dataset getDcmHandler() {
        return this;
    }

    public String getString(int prmTag) {
        return getString(prmTag, null);
    }

    public String getString(int prmTag, String prmDefault) {
        return Attribute.getSingleStringValueOrDefault(attributeList, toAttributeTag(prmTag), prmDefault);
    }

    public void putST(int prmTag, String prmValue) {
        put(new ShortTextAttribute(toAttributeTag(prmTag)), prmValue);
    }

    public void putIS(int prmTag, String prmValue) {
        put(new IntegerStringAttribute(toAttributeTag(prmTag)), prmValue);
    }

    public void putPN(int prmTag, String prmValue) {
        put(new PersonNameAttribute(toAttributeTag(prmTag)), prmValue);
    }

    public void remove(int prmTag) {
        attributeList.remove(toAttributeTag(prmTag));
    }

    public FileMetaInfo getFileMetaInfo() {
        // Builds a new FileMetaInfo from TransferSyntaxUID on every call, so it is never null
        // here, unlike dcm4che, which returns null for a dataset read without meta information.
        return new FileMetaInfo(Attribute.getSingleStringValueOrNull(attributeList, toAttributeTag(0x00020010)));
    }

    /** Writes a DICOM Part 10 file, its meta information followed by the dataset in the given transfer syntax. */
    public void writeFile(OutputStream prmOutputStream, DcmDecodeParam prmDecodeParam) throws IOException {
        try {
            attributeList.write(prmOutputStream, prmDecodeParam.getTransferSyntaxUID(), true, true);
        } catch (DicomException ex) {
            throw new IOException(ex);
        }
    }

    private void put(Attribute prmAttribute, String prmValue) {
        try {
            prmAttribute.addValue(prmValue);
        } catch (DicomException ex) {
            throw new IllegalArgumentException(ex);
        }
        attributeList.put(prmAttribute);
    }

    private static AttributeTag toAttributeTag(int prmTag) {
        return new AttributeTag(prmTag >>> 16, prmTag & 0xFFFF);
    }
}
