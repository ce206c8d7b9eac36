/*
 * Copies DICOM files from an input directory tree into an output tree, replacing the patient name,
 * institution, department and referring physician with values drawn at random from control-file
 * lists, then stripping a configured set of tags. main builds the object from the control
 * directory, which loads those lists and any mapping file left by an earlier run. It then calls
 * processFiles, saveMappings and printStatistics in that order. processFiles walks the directories
 * recursively, processFile parses and rewrites each file, and processDataset does the
 * substitution. The previousMappings map is the shared state that keeps one patient mapped to the
 * same substitute values across files and across runs.
 */
package com.lormevo.dicom.randomizer;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Pattern;

import javax.imageio.stream.FileImageInputStream;

import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmDecodeParam;
import org.dcm4che.data.DcmObjectFactory;
import org.dcm4che.data.DcmParser;
import org.dcm4che.data.DcmParserFactory;
import org.dcm4che.dict.Tags;
import org.dcm4che.image.PixelDataFactory;
import org.dcm4che.util.UIDGenerator;

public class DicomRandomizer {
    
    private static final Random random = new Random();
    
    private static final PixelDataFactory pixelDataFactory = PixelDataFactory.getInstance();
    private static final DcmParserFactory dcmParserFactory = DcmParserFactory.getInstance();
    private static final DcmObjectFactory dcmObjectFactory = DcmObjectFactory.getInstance();
    
    private static final UIDGenerator uidGenerator = UIDGenerator.getInstance();

    /**
     * Static, so it persists across instances. It is flipped each time a new referring physician
     * is invented; starting from M, the first flip yields F, so successive new physicians
     * alternate female, male, female.
     */
    private static String referringPhysiciansGender = "M";

    private File controlFilesDir;
    
    private ArrayList<String> maleNames = new ArrayList<String>();
    private ArrayList<String> femaleNames = new ArrayList<String>();
    private ArrayList<String> surnames = new ArrayList<String>();
    private ArrayList<String> institutionNames = new ArrayList<String>();

    /**
     * Keys are the decimal tag number, a tab, then either a normalized patient name or a patient
     * ID; values are the substitute strings.
     */
    private HashMap<String, String> previousMappings = new HashMap<String, String>();
    
    /**
     * Integer tag numbers converted by Tags.forName from the names in tagsToRemove.txt.
     */
    private ArrayList<Integer> tagsToRemoveList;
    
    private boolean verboseFl = false;
    private int directoryCount = 0;
    private int fileCount = 0;
 
    /**
     * All five control files must exist, or FileReader fails with an IOException. The mapping file
     * is optional and is looked up in the working directory, not in the control directory.
     */
    public DicomRandomizer(String prmControlFilesDir) throws IOException, LocalException {
        controlFilesDir = new File(prmControlFilesDir);
        checkDirectory(controlFilesDir, false, false);
        
        ArrayList<String> tagsNamesToRemoveList = new ArrayList<String>();
        loadFile(controlFilesDir, "maleNames.txt", maleNames);
        loadFile(controlFilesDir, "femaleNames.txt", femaleNames);
        loadFile(controlFilesDir, "surnames.txt", surnames);
        loadFile(controlFilesDir, "institutionNames.txt", institutionNames);
        loadFile(controlFilesDir, "tagsToRemove.txt", tagsNamesToRemoveList);

        tagsToRemoveList = new ArrayList<Integer>();
        for (String tagName : tagsNamesToRemoveList) {
            tagsToRemoveList.add(Tags.forName(tagName));
        }

        File previousMappingsFile = new File(".", "previousMappings.xml");
        if (previousMappingsFile.exists()) {
            try {
                XMLDecoder decoder = new XMLDecoder(new FileInputStream(previousMappingsFile));
                // Unchecked cast: the file is expected to hold a HashMap<String, String> as
                // written by saveMappings.
                previousMappings = (HashMap<String, String>) decoder.readObject();
                decoder.close();
            } catch (Exception ex) {
                throw new LocalException("Could not read " + previousMappingsFile + ": " + ex.getLocalizedMessage());
            }
        }
        
    }

    /**
     * Writes to the working directory, the same place the constructor reads from, so the next run
     * reuses these mappings. It is meant to be called after processFiles.
     */
    public void saveMappings() throws IOException {
        XMLEncoder encoder = new XMLEncoder(new FileOutputStream("previousMappings.xml"));
        encoder.writeObject(previousMappings);
        encoder.close();
    }
    
    public void printStatistics() {

        System.out.println();
        // The %,d format adds grouping separators, so 1234 prints as 1,234 in an English locale.
        System.out.println(new Formatter().format("processed directories: %,d \n          files      : %,d", directoryCount, fileCount));
        
    }
    
    

    public void processFiles(
            String prmInputDir, 
            String prmOutputDir, 
            String prmFileNamePattern, 
            boolean prmProcessSubDirectories
    )  throws IOException, LocalException {
        
        File inputDir = new File(prmInputDir);
        checkDirectory(inputDir, false, false);
        
        File outputDir = new File(prmOutputDir);
        checkDirectory(outputDir, true, true);
        
        // Dots are escaped before * becomes .*; in the other order the inserted .* would turn into
        // \.*. For example, *.dcm becomes .*\.dcm, which must match the whole file name, ignoring
        // case.
        prmFileNamePattern = prmFileNamePattern.replaceAll("\\.", "\\\\.");
        prmFileNamePattern = prmFileNamePattern.replaceAll("\\*", ".*");
        
        processDirectory(inputDir, outputDir, Pattern.compile(prmFileNamePattern, Pattern.CASE_INSENSITIVE), prmProcessSubDirectories);
        
        // In non-verbose mode each file prints a dot on one line; this ends that line.
        if (!verboseFl) {
            System.out.println();
        }
        
    }
    
    private void processDirectory(
            File prmInputDir, 
            File prmOutputDir, 
            final Pattern prmFileNamePattern, 
            final boolean prmProcessSubDirectories
    ) throws IOException, LocalException {
        
        if (verboseFl) {
            System.out.println("Processing directory " + prmInputDir.getPath());
        }
        
        // Counts the top input directory as well as every subdirectory visited.
        directoryCount++;
        
        // Directories pass the filter only when recursion is on; plain files must match the
        // pattern.
        File[] matchingFiles = prmInputDir.listFiles(new FileFilter() {
            public boolean accept(File pathname) {
                return (
                   (pathname.isDirectory() && prmProcessSubDirectories) ||
                   (! pathname.isDirectory() && prmFileNamePattern.matcher(pathname.getName()).matches())
                );
            }
        });
        
        
        for (File file : matchingFiles) {
            if (file.isDirectory()) {
                // Mirrors the input tree under the output directory, creating each subdirectory
                // before descending into it.
                File outputDir = new File(prmOutputDir, file.getName());
                checkDirectory(outputDir, true, true);
                processDirectory(file, outputDir, prmFileNamePattern, prmProcessSubDirectories);
            } else {
                processFile(file, prmOutputDir);
            }
        }
        
    }
    
    private void processFile(
            File prmInputFile, 
            File prmOutputDir
    ) throws IOException {
        
        if (verboseFl) {
            System.out.println("\tProcessing file " + prmInputFile.getName());
        } else {
            System.out.print(".");
        }
        
        Dataset dataset = dcmObjectFactory.newDataset();
        FileImageInputStream fis = new FileImageInputStream(prmInputFile);
        DcmParser dcmParser = dcmParserFactory.newDcmParser(fis);
        dcmParser.setDcmHandler(dataset.getDcmHandler());
        // Parses the whole file into the dataset through the dataset's own handler.
        dcmParser.parseDcmFile(null, -1);
        
        processDataset(dataset);
         
        FileOutputStream fos = new FileOutputStream(new File(prmOutputDir, prmInputFile.getName()));
        // The output keeps the input file name, and an existing file of that name is overwritten.
        // It is written with the transfer syntax named in the input's file meta information.
        dataset.writeFile(fos, DcmDecodeParam.valueOf(dataset.getFileMetaInfo().getTransferSyntaxUID()));
       
        fis.close();
        fos.flush();
        fos.close();
        
        // Reached only when parsing and writing did not throw, so failed files are not counted.
        fileCount++;
    }
    
    private void processDataset(Dataset prmDataset) {

        // (0010,0021) Issuer of Patient ID
        prmDataset.putST(0x00100021, "randomizer");

        // A missing patient ID is replaced by a generated UID, so the per-patient keys below
        // always have an ID to use.
        String patientId = prmDataset.getString(Tags.PatientID);
        if (patientId == null) {
            patientId = uidGenerator.createUID();
            prmDataset.putIS(Tags.PatientID, patientId);
        }
        
        String patientName = prmDataset.getString(Tags.PatientName);
        
        // A missing name, or one starting with anonym in any case, is keyed by patient ID instead,
        // so different anonymized patients do not all share one substitute. For example, Doe^John
        // gives the key suffix DOE JOHN.
        String normName = ((patientName != null && ! patientName.toLowerCase().startsWith("anonym")) ? normalize(patientName) : "pid:" + patientId);
        String matchingName = previousMappings.get(Tags.PatientName + "\t" + normName);
        
        if (matchingName == null) {
            // A missing sex defaults to M; any other value, including O, draws from the female
            // list.
            String gender = prmDataset.getString(Tags.PatientSex, "M");
            String lastName = getRandom(surnames);
            String firstName = getRandom(gender.equals("M") ? maleNames : femaleNames);
            // Person-name order here is family^given.
            matchingName = lastName + "^" +  firstName;
            previousMappings.put(Tags.PatientName + "\t" + normName, matchingName);
        }
        prmDataset.putPN(Tags.PatientName, matchingName);
        
        // The institution is keyed by patient ID, so one patient keeps one institution across
        // files; the department gets the same string.
        matchingName = previousMappings.get(Tags.InstitutionName + "\t" + patientId);
        if (matchingName == null) {
            matchingName = getRandom(institutionNames);
            previousMappings.put(Tags.InstitutionName + "\t" + patientId, matchingName);
        }
        prmDataset.putST(Tags.InstitutionName, matchingName);
        // (0008,1040) Institutional Department Name
        prmDataset.putST(0x00081040, matchingName);
        
        // (0008,0090) Referring Physician's Name
        matchingName = previousMappings.get(0x00080090 + "\t" + patientId);
        if (matchingName == null) {
            referringPhysiciansGender = referringPhysiciansGender.equals("M") ? "F" : "M";
            String lastName = getRandom(surnames);
            String firstName = getRandom(referringPhysiciansGender.equals("M") ? maleNames : femaleNames);
            // Given name first, separated by a space, unlike the patient name above.
            matchingName = firstName + " " + lastName;
            previousMappings.put(0x00080090 + "\t" + patientId, matchingName);
        }
        prmDataset.putPN(0x00080090, matchingName);
        
        // Removal runs after the substitutions, so a listed tag that was just written is removed
        // as well.
        for (int tag : tagsToRemoveList) {
            removeTag(prmDataset, tag);
        }
        
    }
    
    private String getRandom(ArrayList<String> prmList) {
        // Random.nextInt(0) throws IllegalArgumentException, so each list drawn from must hold at
        // least one entry.
        return prmList.get(random.nextInt(prmList.size()));
    }
    
    private void removeTag(Dataset prmDataset, int prmTag) {
        // Only tags that return a string value are removed.
        if (prmDataset.getString(prmTag) != null) {
            prmDataset.remove(prmTag);
        }
    }
        
    private void checkDirectory(File prmDirectory, boolean prmWritableFl, boolean prmCreateFl) 
           throws IOException, LocalException {
           
        // A missing directory is an error unless creation is allowed; mkdirs also creates missing
        // parents.
        if (! prmDirectory.exists()) {
            if (! prmCreateFl) {
                throw new LocalException("Directory " + prmDirectory + " does not exist");
            } else if (! prmDirectory.mkdirs()) {
                throw new LocalException("Could not create Directory " + prmDirectory);
            }
        }
           
        if (prmWritableFl && ! prmDirectory.canWrite()) {
            throw new LocalException(prmDirectory + " is not a writable directory");
        }
        
    }
    
    /**
     * Trims each line, skips blank ones, and appends to whatever the list already holds.
     */
    private void loadFile(File prmDirectory, String prmFileName, ArrayList<String> prmList) 
            throws IOException {
        File fileToLoad = new File(prmDirectory, prmFileName);
        BufferedReader br = new BufferedReader(new FileReader(fileToLoad));
        String line;
        while((line = br.readLine()) != null) {
            line = line.trim();
            if (line.length() > 0) {
                prmList.add(line);
            }
        }
        br.close();
    }

    /**
     * Worked example: " Müller^Hans-Peter" is trimmed, decomposed into u plus a combining mark,
     * and the mark is dropped to give Muller^Hans-Peter. It is then uppercased, and ^ and - become
     * spaces, giving MULLER HANS PETER.
     */
    private String normalize(String prmString) {
        String normString = prmString;
        if (normString != null) {
            normString = prmString.trim();
            normString = Normalizer.normalize(normString, Normalizer.Form.NFD);
            normString = normString.replaceAll("[^\\p{ASCII}]", "");
            normString = normString.toUpperCase();
            normString = normString.replaceAll("\\^", " ");
            normString = normString.replaceAll("[\\p{Punct}]", " ");
            normString = normString.replaceAll("\\s{2,}", " ").trim();
       }
        return normString;
    }
    
    
    public boolean isVerbose() {
        return verboseFl;
    }

    public void setVerbose(boolean prmVerboseFl) {
        verboseFl = prmVerboseFl;
    }
    
    public static void main(String[] args) {
        try {
            System.out.println("DICOM Randomizer version " + DicomRandomizer.class.getPackage().getImplementationVersion());
            System.out.println("Copyright 2007 - Northwind Labs (http://www.northwind-labs.example/)");
            System.out.println();
            
            if (args.length < 3) {
                System.out.println("Usage: DicomRandomizer <inputDir> <outDir> <controlDir> -fn=<fileNamePattern>? -s? -v?");
                System.out.println("       -fn: file name pattern to identify DICOM files to process. You can use wildchar '*' (default is *)");
                System.out.println("       -s : include files in sub-directories of  <inputDir> in randomizing process (default is false)");
                System.out.println("       -v : verbose - print out the names of processed directories and files (default is false)");
                System.exit(1);
            }
            
            int indx = 0;
            String inputDir = args[indx++];
            String outDir = args[indx++];
            String controlDir = args[indx++];
            String fileNamePattern = "*";
            
            // Constructed before the options are read, so errors in the control files are reported
            // before any processing starts.
            DicomRandomizer dicomRandomizer = new DicomRandomizer(controlDir);
            
            boolean includeSubDirsFl = false;
            boolean verboseFl = false;
            
            for (; indx < args.length; indx++) {
                // Options match case-insensitively; -fn= with nothing after it is ignored, keeping
                // the default *.
                if (args[indx].toLowerCase(Locale.ENGLISH).startsWith("-fn=") && args[indx].length() > 4) {
                    fileNamePattern = args[indx].substring(4);
                }
                if (args[indx].toLowerCase(Locale.ENGLISH).equals("-s")) {
                    includeSubDirsFl = true;
                }
                if (args[indx].toLowerCase(Locale.ENGLISH).equals("-v")) {
                    verboseFl = true;
                }
            }
            
            if (verboseFl) {
                System.out.println("Using file name pattern " + fileNamePattern);
            }
            
            dicomRandomizer.setVerbose(verboseFl);
            dicomRandomizer.processFiles(inputDir, outDir, fileNamePattern, includeSubDirsFl);
            // Mappings are saved only if every file was processed without an exception.
            dicomRandomizer.saveMappings();
            dicomRandomizer.printStatistics();
            
        } catch (LocalException ex) {
            // Own errors print just their message; any other throwable also prints its stack
            // trace.
            System.out.println(ex.getLocalizedMessage());
        } catch (Throwable th) {
            System.out.println(th.getLocalizedMessage());
            th.printStackTrace(System.err);
        }
    }
    
    /**
     * A non-static inner class, so each instance is created inside a DicomRandomizer method.
     */
    private class LocalException extends Exception {
        LocalException(String prmMsg) {
            super(prmMsg);
        }
    }
    
}
