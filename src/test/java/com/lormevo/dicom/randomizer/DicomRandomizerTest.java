/*
 * Exercises DicomRandomizer end to end by writing small DICOM files with PixelMed, running the
 * randomizer through processFiles or main, and reading the output back to check which attributes
 * were replaced, kept or removed. Each test builds its input under a TemporaryFolder, while the
 * mappings file previousMappings.xml lives in the working directory and is shared state between
 * runs, so removeMappings deletes it after every test. runMain captures System.out so the console
 * messages of main can be checked, and get trims and defaults values so absent attributes compare
 * as empty strings.
 */
package com.lormevo.dicom.randomizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeFactory;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.AttributeTag;
import com.pixelmed.dicom.FileMetaInformation;
import com.pixelmed.dicom.OtherWordAttribute;
import com.pixelmed.dicom.SOPClass;
import com.pixelmed.dicom.TagFromName;
import com.pixelmed.dicom.TransferSyntax;

/** Runs in target/ (see the pom), where previousMappings.xml is written and removed again. */
public class DicomRandomizerTest {

    /**
     * Resolved against the working directory, so the randomizer and control() read the same word
     * lists from the folder beside target/.
     */
    private static final String CONTROL_DIR = "../control";
    /**
     * Four 16-bit values fill the 2x2 image that writeDicom declares; tests compare them to prove
     * pixel data passes through unchanged.
     */
    private static final short[] PIXELS = {1, 2, 3, 4};

    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    @After
    public void removeMappings() {
        // Keeps pseudonyms saved by one test from leaking into the next; delete just returns false
        // when no file was written.
        new File("previousMappings.xml").delete();
    }

    @Test
    public void randomizesPatientIdentityAndKeepsTheRest() throws Exception {
        File inputDir = temporaryFolder.newFolder("in");
        File outputDir = new File(temporaryFolder.getRoot(), "out");
        writeDicom(new File(inputDir, "a.dcm"), TransferSyntax.ExplicitVRLittleEndian, "Doe^John", "M", "P1");
        // Implicit VR and no PatientID here, to check that the transfer syntax is kept and that a
        // missing ID is filled in.
        writeDicom(new File(inputDir, "b.dcm"), TransferSyntax.ImplicitVRLittleEndian, "Roe^Jane", "F", null);

        DicomRandomizer dicomRandomizer = new DicomRandomizer(CONTROL_DIR);
        dicomRandomizer.processFiles(inputDir.getPath(), outputDir.getPath(), "*", false);
        // Saves the pseudonyms that a later DicomRandomizer reuses, which the third test relies
        // on.
        dicomRandomizer.saveMappings();

        List<String> surnames = control("surnames.txt");
        List<String> institutionNames = control("institutionNames.txt");
        AttributeList a = read(new File(outputDir, "a.dcm"));
        AttributeList b = read(new File(outputDir, "b.dcm"));
        // Splitting "surname^given" gives [surname, given]; the given name must come from the list
        // matching PatientSex, M for a and F for b.
        String[] name = get(a, TagFromName.PatientName).split("\\^");
        assertTrue(surnames.contains(name[0]) && control("maleNames.txt").contains(name[1]));
        name = get(b, TagFromName.PatientName).split("\\^");
        assertTrue(surnames.contains(name[0]) && control("femaleNames.txt").contains(name[1]));
        // An existing PatientID is kept as it was, while b's absent one is generated.
        assertEquals("P1", get(a, TagFromName.PatientID));
        assertFalse(get(b, TagFromName.PatientID).isEmpty());
        assertEquals(TransferSyntax.ImplicitVRLittleEndian, get(b, TagFromName.TransferSyntaxUID));
        for (AttributeList list : new AttributeList[] {a, b}) {
            assertEquals("randomizer", get(list, TagFromName.IssuerOfPatientID));
            assertTrue(institutionNames.contains(get(list, TagFromName.InstitutionName)));
            // The department gets the same pseudonym as the institution, although the input had no
            // department at all.
            assertEquals(get(list, TagFromName.InstitutionName), get(list, TagFromName.InstitutionalDepartmentName));
            assertFalse("Who^Doctor".equals(get(list, TagFromName.ReferringPhysicianName)));
            // Birth date is removed, not replaced, so list.get gives null.
            assertNull(list.get(TagFromName.PatientBirthDate));
            assertEquals("Chest", get(list, TagFromName.StudyDescription));
            assertArrayEquals(PIXELS, list.get(TagFromName.PixelData).getShortValues());
        }
    }

    @Test
    public void processesMatchingFilesAndSubdirectoriesAsTheOptionsSay() throws Exception {
        File inputDir = temporaryFolder.newFolder("in");
        new File(inputDir, "sub").mkdir();
        writeDicom(new File(inputDir, "a.dcm"), TransferSyntax.ExplicitVRLittleEndian, "Doe^John", "M", "P1");
        writeDicom(new File(inputDir, "sub/b.DCM"), TransferSyntax.ExplicitVRLittleEndian, "Roe^Jane", "F", "P2");
        Files.write(new File(inputDir, "notes.txt").toPath(), "not DICOM".getBytes());
        String outputDir = new File(temporaryFolder.getRoot(), "out").getPath();

        // Arguments are input, output and control directory, then options: -fn sets the pattern,
        // -s descends into sub, and -v prints one line per file.
        String output = runMain(inputDir.getPath(), outputDir, CONTROL_DIR, "-fn=*.dcm", "-s", "-v");
        assertTrue(output.contains("Using file name pattern *.dcm"));
        assertTrue(output.contains("Processing file b.DCM"));
        // The summary counts in and sub as two directories and a.dcm and b.DCM as two files;
        // notes.txt does not match *.dcm and is not copied.
        assertTrue(output.contains("processed directories: 2 \n          files      : 2"));
        assertTrue(new File(outputDir, "sub/b.DCM").exists());
        assertFalse(new File(outputDir, "notes.txt").exists());

        // A fresh output directory keeps files from the first run out of these checks.
        outputDir += "2";
        output = runMain(inputDir.getPath(), outputDir, CONTROL_DIR, "-fn=*.DCM");
        assertFalse(output.contains("Processing"));
        // Without -s only the top directory is read, yet a.dcm still matches *.DCM, so the pattern
        // is compared ignoring letter case.
        assertTrue(output.contains("processed directories: 1 \n          files      : 1"));
        assertTrue(new File(outputDir, "a.dcm").exists());
        assertFalse(new File(outputDir, "sub").exists());
    }

    @Test
    public void keepsPseudonymsAcrossRunsForNamesWrittenDifferently() throws Exception {
        File firstDir = temporaryFolder.newFolder("first");
        File secondDir = temporaryFolder.newFolder("second");
        File outputDir = new File(temporaryFolder.getRoot(), "out");
        // The same patient is written with umlauts and empty trailing components here and as
        // "MULLER, JURGEN" in c.dcm; b and d pair "Anonymous" with no name at all.
        writeDicom(new File(firstDir, "a.dcm"), TransferSyntax.ExplicitVRLittleEndian, "M\u00fcller^J\u00fcrgen^^", "M", "P1");
        writeDicom(new File(firstDir, "b.dcm"), TransferSyntax.ExplicitVRLittleEndian, "Anonymous", "F", "P2");
        writeDicom(new File(secondDir, "c.dcm"), TransferSyntax.ExplicitVRLittleEndian, "MULLER, JURGEN", "M", "P1");
        writeDicom(new File(secondDir, "d.dcm"), TransferSyntax.ExplicitVRLittleEndian, null, "F", "P2");

        DicomRandomizer dicomRandomizer = new DicomRandomizer(CONTROL_DIR);
        dicomRandomizer.processFiles(firstDir.getPath(), outputDir.getPath(), "*", false);
        dicomRandomizer.saveMappings();
        // A new instance, never saved, so equal pseudonyms in c and d can only come from the
        // mappings saved by the first instance.
        new DicomRandomizer(CONTROL_DIR).processFiles(secondDir.getPath(), outputDir.getPath(), "*", false);

        AttributeList a = read(new File(outputDir, "a.dcm"));
        AttributeList b = read(new File(outputDir, "b.dcm"));
        AttributeList c = read(new File(outputDir, "c.dcm"));
        AttributeList d = read(new File(outputDir, "d.dcm"));
        for (AttributeTag tag : new AttributeTag[] {TagFromName.PatientName, TagFromName.InstitutionName, TagFromName.ReferringPhysicianName}) {
            assertEquals(get(a, tag), get(c, tag));
            assertEquals(get(b, tag), get(d, tag));
        }
    }

    @Test
    public void reportsAMissingDirectoryOrUnreadableMappingsAndWritesNothing() throws Exception {
        File outputDir = new File(temporaryFolder.getRoot(), "out");
        String missingDir = new File(temporaryFolder.getRoot(), "missing").getPath();
        assertTrue(runMain(missingDir, outputDir.getPath(), CONTROL_DIR).contains("Directory " + missingDir + " does not exist"));
        // Neither an output directory nor a mappings file may be created when the input directory
        // is missing.
        assertFalse(outputDir.exists());
        File mappingsFile = new File("previousMappings.xml");
        assertFalse(mappingsFile.exists());

        // A file holding only an opening element cannot be parsed as mappings.
        Files.writeString(mappingsFile.toPath(), "<java>");
        String inputDir = temporaryFolder.newFolder("in").getPath();
        assertTrue(runMain(inputDir, outputDir.getPath(), CONTROL_DIR).contains("Could not read"));
        // The unreadable file must be left as it was rather than overwritten.
        assertEquals("<java>", Files.readString(mappingsFile.toPath()));
        assertFalse(outputDir.exists());
    }

    private static String runMain(String... prmArgs) {
        // The console is restored in finally, so a throwing main does not leave System.out
        // redirected for later tests.
        PrintStream console = System.out;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        System.setOut(new PrintStream(output));
        try {
            DicomRandomizer.main(prmArgs);
        } finally {
            System.setOut(console);
        }
        return output.toString();
    }

    private static List<String> control(String prmFileName) throws Exception {
        return Files.readAllLines(new File(CONTROL_DIR, prmFileName).toPath());
    }

    private static String get(AttributeList prmList, AttributeTag prmTag) {
        // an ST value read back keeps the space that pads it to even length
        return Attribute.getSingleStringValueOrEmptyString(prmList, prmTag).trim();
    }

    private static AttributeList read(File prmFile) throws Exception {
        AttributeList list = new AttributeList();
        list.read(prmFile);
        return list;
    }

    private static void writeDicom(File prmFile, String prmTransferSyntax, String prmPatientName, String prmSex, String prmPatientId)
            throws Exception {
        AttributeList list = new AttributeList();
        put(list, TagFromName.SOPClassUID, SOPClass.SecondaryCaptureImageStorage);
        // Math.abs keeps the hash digits free of a minus sign in the UID.
        put(list, TagFromName.SOPInstanceUID, "1.2.3." + Math.abs(prmFile.hashCode()));
        put(list, TagFromName.PatientName, prmPatientName);
        put(list, TagFromName.PatientSex, prmSex);
        put(list, TagFromName.PatientID, prmPatientId);
        put(list, TagFromName.PatientBirthDate, "19700101");
        put(list, TagFromName.InstitutionName, "Real Hospital");
        put(list, TagFromName.ReferringPhysicianName, "Who^Doctor");
        put(list, TagFromName.StudyDescription, "Chest");
        put(list, TagFromName.Rows, "2");
        put(list, TagFromName.Columns, "2");
        put(list, TagFromName.BitsAllocated, "16");
        OtherWordAttribute pixelData = new OtherWordAttribute(TagFromName.PixelData);
        pixelData.setValues(PIXELS);
        list.put(pixelData);
        // Meta information names the transfer syntax the file is written in, with TEST as source
        // AE title.
        FileMetaInformation.addFileMetaInformation(list, prmTransferSyntax, "TEST");
        list.write(prmFile, prmTransferSyntax, true, true);
    }

    private static void put(AttributeList prmList, AttributeTag prmTag, String prmValue) throws Exception {
        // A null value leaves the attribute out entirely, as for b.dcm's PatientID and d.dcm's
        // PatientName.
        if (prmValue != null) {
            // The factory picks the attribute class for the tag's VR from the DICOM dictionary.
            Attribute attribute = AttributeFactory.newAttribute(prmTag);
            attribute.addValue(prmValue);
            prmList.put(attribute);
        }
    }
}
