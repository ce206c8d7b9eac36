// Stand-in for dcm4che 1.x (org.dcm4che.dict.Tags), which no registry serves: tags as
// (group << 16 | element), resolved from their keywords by PixelMed's DICOM dictionary.
package org.dcm4che.dict;

import com.pixelmed.dicom.AttributeTag;
import com.pixelmed.dicom.DicomDictionary;

public class Tags {

    public static final int PatientID = forName("PatientID");
    public static final int PatientName = forName("PatientName");
    public static final int PatientSex = forName("PatientSex");
    public static final int InstitutionName = forName("InstitutionName");

    public static int forName(String prmName) {
        AttributeTag tag = DicomDictionary.StandardDictionary.getTagFromName(prmName);
        if (tag == null) {
            throw new IllegalArgumentException("Unknown tag name: " + prmName);
        }
        return (tag.getGroup() << 16) | tag.getElement();
    }
}
