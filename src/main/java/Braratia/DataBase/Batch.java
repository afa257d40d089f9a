package Braratia.DataBase;

import Braratia.BigMat;
import Braratia.FloatImage;
import Braratia.Vectorisable;

import java.awt.Color;
import java.awt.Image;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Represents a collection of files and associated parameters.<br>
 * <br>
 * The format for the collection is: [Image File Name], [Template File Name],
 * [parameter1], [parameter2] ... [List of files has no header]<br>
 * or<br>
 * image, template, variable1, variable2, variable3, ...<br>
 * [some image file], [some template file], [value1], [value2], ...<br>
 * [some image file], [some template file], [value1], [value2], ...<br>
 * etc.
 */
public class Batch {

    /** The base directory of all of the file names in this batch. */
    protected String baseDirectory = new String("");
    /** The list of file names. */
    protected Vector<String> imageFiles = new Vector<String>();
    /** The list of template files. */
    protected Vector<String> templateFiles = new Vector<String>();
    /** The status of each of the image files. */
    protected Vector<Integer> imageFileStatus = new Vector<Integer>();
    /** The status of each of the template files. */
    protected Vector<Integer> templateFileStatus = new Vector<Integer>();
    /** Image headers for CVS files. */
    public static final String imagesHeaderName = "image";
    /** Template headers for CVS files. */
    public static final String templateHeaderName = "template";
    /** Defines whether or not this file record is invalid. */
    public static final int invalid_status = -1;
    /** Defines whether or not this file record has yet to be determined. */
    public static final int status_unknown = 0;
    /** Defines whether or not the file exists. */
    public static final int status_exists = 1;
    /** Defines whether or not the file doesn't exists. */
    public static final int status_invalid = 2;
    /** Define the colour used to indicate unknown. */
    public static Color colour_unknown = Color.GRAY;
    /** Define the colour used to indicate that the file exists. */
    public static Color colour_exists = Color.BLACK;
    /** Define the colour used to indicate that the file is invalid. */
    public static Color colour_invalid = Color.RED;

    /**
     * Inside switch statements on Type, the label Integer names this constant. Elsewhere in the
     * class, Integer still means java.lang.Integer.
     */
    public enum Type {

        Text, Number, Integer, UnknownType
    }
    /** The names of any model-specific variables that have been specified. */
    protected Vector<String> columnNames = new Vector<String>();
    /** A map of all of the column headers to indices. */
    protected Map<String, Integer> columnHeaderMap = new HashMap<String, Integer>();
    /** The value of each of the variables for each record. */
    protected Vector<Vector<Object>> variables = new Vector<Vector<Object>>();
    /** The type of object in each column. */
    protected Vector<Type> columnType = new Vector<Type>();

    /**
     * Creates an empty batch.
     *
     */
    public Batch() {
        // Do nothing.
    }

    /**
     * Creates a new instance of Batch.
     *
     * Loads the records from a .txt or .csv file. The list of imageFiles and
     * templateFiles can then be loaded using the ImageIterator and
     * TemplateIterator classes.
     *
     * @param f List of model files to load.
     * @throws java.io.IOException If the file can't be read.
     */
    public Batch(File f) throws IOException {
        // Only names ending in .txt or .csv are read. Anything else leaves the batch empty.
        read(f);
    }

    /**
     * Returns a copy of a batch (and all of its members) with some selected
     * records.
     *
     * @param other table to copy values from
     * @param filter Collection of boolean for those to include
     */
    public Batch(Batch other, Vector<Boolean> filter) {
        columnHeaderMap = new HashMap<String, Integer>(other.columnHeaderMap);
        baseDirectory = other.baseDirectory;
        columnNames = new Vector<String>(other.columnNames);
        columnType = new Vector<Type>(other.columnType);
        // A filter shorter than the batch drops the remaining records. Extra filter entries are
        // ignored.
        for (int i = 0; i < filter.size() && i < other.size(); i++) {
            if (filter.get(i)) {
                imageFiles.add(other.imageFiles.get(i));
                templateFiles.add(other.templateFiles.get(i));
                imageFileStatus.add(other.imageFileStatus.get(i));
                templateFileStatus.add(other.templateFileStatus.get(i));

                // Each record vector is copied, so setting a cell in the new batch leaves the
                // original record unchanged.
                variables.add(new Vector<Object>(other.variables.get(i)));
            }
        }
    }

    /**
     * Deep copy of Batch.
     *
     * @return a deep copy of the Batch object.
     */
    @Override
    public Object clone() {
        Batch ret = new Batch();
        ret.columnHeaderMap = new HashMap<String, Integer>(columnHeaderMap);
        ret.baseDirectory = baseDirectory;
        ret.columnNames = new Vector<String>(columnNames);
        ret.columnType = new Vector<Type>(columnType);

        ret.imageFiles = new Vector<String>();
        ret.imageFileStatus = new Vector<Integer>();
        ret.templateFiles = new Vector<String>();
        ret.templateFileStatus = new Vector<Integer>();
        for (int i = 0; i < this.size(); i++) {
            ret.imageFiles.add(imageFiles.get(i));
            ret.templateFiles.add(templateFiles.get(i));
            ret.imageFileStatus.add(imageFileStatus.get(i));
            ret.templateFileStatus.add(templateFileStatus.get(i));

            // Records are copied vector by vector, so cell edits in the clone don't reach this
            // batch.
            ret.variables.add(new Vector<Object>(variables.get(i)));
        }
        return ret;
    }


    /**
     * Returns the size of the list of model files specified.
     *
     * @return The size of the list of model files specified.
     */
    public int size() {
        return imageFiles.size();
    }

    /**
     * Returns the name of the image attached to record 'index'. If index is
     * invalid then return null.
     *
     * @param index of the file to return
     * @return the name of the image attached to record 'index'.
     */
    public String getImageFileName(int index) {
        if (0 <= index && index < imageFiles.size()) {
            return imageFiles.get(index);
        } 
            return null;
        
    }

    /**
     * Returns a pointer to the image attached to record 'index'.
     *
     * @param index of the file to return.
     * @return a pointer to the image attached to record 'index'.
     */
    public File getImageFile(int index) {
        if (0 <= index && index < imageFiles.size()) {
            String shortForm = imageFiles.get(index);
            File f = new File(shortForm);
            if (f.isAbsolute()) {
                return f;
            } 
            
                // The base directory is joined as text, so it must end with a separator: "/data/"
                // and "a.jpg" give "/data/a.jpg".
                return new File(baseDirectory + shortForm);
            
        } 
            return null;
        
    }

    /**
     * Returns a pointer to the image filename.
     *
     * @param name File name. It can be either relative to the base directory
     * or absolute.
     * @return Pointer to the image file.
     */
    public File getImageFile(String name) {
        File f = new File(name);
        if (f.isAbsolute()) {
            return f;
        } 
        
            return new File(baseDirectory + name);
        
    }

    /**
     * Change the name of the image file at index 'index' to 'name'. Does
     * nothing if 'index' is out of range.
     *
     * @param index where the new image file will fit in
     * @param name of the new image file
     */
    public void setImageFileName(int index, String name) {
        if (0<=index && index < imageFiles.size()) {
            // Names are trimmed on the way in, as in the four-argument addRecord.
            imageFiles.setElementAt(name.trim(), index);
        }
    }

    /**
     * Returns the name of the template attached to record 'index'. If index is
     * invalid then return null.
     *
     * @param index of the file to return
     * @return the name of the template attached to record 'index'.
     */
    public String getTemplateFileName(int index) {
        if (0<=index && index < templateFiles.size()) {
            return templateFiles.get(index);
        } 
            return null;
        
    }

    /**
     * Returns a pointer to the template attached to record 'index'.
     *
     * @param index of the file to return.
     * @return a pointer to the template attached to record 'index'.
     */
    public File getTemplateFile(int index) {
        if (0 <= index && index < templateFiles.size()) {
            String shortForm = templateFiles.get(index);
            File f = new File(shortForm);
            if (f.isAbsolute()) {
                return f;
            }
           
                return new File(baseDirectory + shortForm);
            
        } 
            return null;
        
    }

    /**
     * Change the name of the template at index 'index' to 'name'. Does
     * nothing if 'index' is out of range.
     *
     * @param index where the new template file will fit in
     * @param name of the new template file
     */
    public void setTemplateFileName(int index, String name) {
        if (0<=index && index < templateFiles.size()) {
            templateFiles.setElementAt(name.trim(), index);
        }
    }

    /**
     * Information on whether or not the image file is valid.
     *
     * @param index of the file to return
     * @return information on whether or not the image file is valid.
     */
    public int getImageFileStatus(int index) {
        if (index >= 0 && index < imageFileStatus.size()) {
            return imageFileStatus.get(index);
        } 
            return invalid_status;
        
    }

    /**
     * Set if the image file is valid.
     *
     * @param index of the file to return
     * @param status of the file
     */
    public void setImageFileStatus(int index, int status) {
        if (index >= 0 && index < imageFileStatus.size()) {
            // Any int is accepted. Nothing checks it against the status constants.
            imageFileStatus.set(index, new Integer(status));
        }
    }

    /**
     * Information on whether or not the template file is valid.
     *
     * @param index of the file to return
     * @return information on whether or not the template file is valid.
     */
    public int getTemplateFileStatus(int index) {
        if (index >= 0 && index < templateFileStatus.size()) {
            return templateFileStatus.get(index);
        } 
            return invalid_status;
        
    }

    /**
     * Set if the template file is valid.
     *
     * @param index of the file to return
     * @param status of the file
     */
    public void setTemplateFileStatus(int index, int status) {
        if (index >= 0 && index < templateFileStatus.size()) {
            templateFileStatus.set(index, new Integer(status));
        }
    }

    /**
     * Set the base directory for this batch file. The base directory is any
     * part of each file that is assumed.
     *
     * @param bd base directory.
     */
    public void setBaseDirectory(String bd) {
        baseDirectory = bd;
    }

    /**
     * Get the base directory for this batch file. The base directory is any
     * part of each file that is assumed.
     *
     * @return the base directory.
     */
    public String getBaseDirectory() {
        return baseDirectory;
    }

    /**
     * Add a new record to the list of models.
     *
     * @param imageFile of the new record
     * @param templateFile of the new record
     */
    public void addRecord(String imageFile, String templateFile) {
        // Adds the file names only, untrimmed, and doesn't pad the value records. Callers pair it
        // with addRecord(Vector), as readCSV does, so both lists keep the same length.
        imageFiles.add(imageFile);
        templateFiles.add(templateFile);
        imageFileStatus.add(new Integer(status_unknown));
        templateFileStatus.add(new Integer(status_unknown));
    }

    /**
     * Add a new record that's filled with the given values. Ignored if the
     * number of values doesn't match the number of columns.
     *
     * @param variables values of the new record
     */
    public void addRecord(Vector<Object> variables) {
        if(variables==null){
            return;
        }
        // A record of the wrong length is dropped silently. The vector passed in is stored itself,
        // not copied.
        if (variables.size() == columnNames.size()) {
            this.variables.add(variables);
        } 
        
    }

    /**
     * Add a new column to the table, fill each of the variables for the column
     * with a default value.
     *
     * @param columnName Header for the column to be added.
     * @param columnType The type of value in the column.
     * @return Column that was added to the table
     */
    public int addColumn(String columnName, Type columnType) {
        columnNames.add(columnName);
        this.columnType.add(columnType);
        // columnType has just grown, so getNoColumns() - 1 is the new column's index. A repeated
        // name is pointed at the new column.
        columnHeaderMap.put(columnName, getNoColumns() - 1);
        // Pads each existing record with the type's default, for example 0.0 for a Number column.
        syncRecordLengths();
        return (getNoColumns() - 1);
    }

    /**
     * Remove a column from the table.
     *
     * @param column to remove
     */
    public void removeColumn(int column) {
        if (0 <= column && column < getNoColumns()) {
            String name = columnNames.get(column);
            columnNames.remove(column);
            columnType.remove(column);
            // The map entry is removed only if the name points at this column. With repeated names
            // it points at the last one added.
            if (columnHeaderMap.get(name) == column) {
                columnHeaderMap.remove(name);
            }
            for (Map.Entry<String, Integer> entry : columnHeaderMap.entrySet()) {
                if (entry.getValue() > column) {
                    entry.setValue(entry.getValue() - 1);
                }
            }
            for (Vector<Object> record : variables) {
                record.remove(column);
            }

        } else {
            throw new BatchFileException("Invalid column index");
        }
    }

    /**
     * Remove a record from the table.
     *
     * @param recordNumber to remove
     */
    public void removeRecord(int recordNumber) {
        if (recordNumber>=0 && recordNumber<size()) {
            // All five lists lose the same entry, so records stay aligned.
            variables.remove(recordNumber);
            imageFiles.remove(recordNumber);
            imageFileStatus.remove(recordNumber);
            templateFiles.remove(recordNumber);
            templateFileStatus.remove(recordNumber);
        } else {
            throw new BatchFileException("Invalid record index");
        }
    }

    /**
     * Add a new record with the given file names and their statuses.
     *
     * @param imageFile the image file to match
     * @param imageStatus image Status
     * @param templateFile template file to match
     * @param templateStatus template status
     */
    public void addRecord(String imageFile, int imageStatus, String templateFile, int templateStatus) {
        // Unlike the two-argument version, this pads the value records, so a default record goes
        // with the new names.
        imageFiles.add(imageFile.trim());
        templateFiles.add(templateFile.trim());
        imageFileStatus.add(new Integer(imageStatus));
        templateFileStatus.add(new Integer(templateStatus));
        syncRecordLengths();
    }

    /**
     * Returns the list if column headers.
     *
     * @return the list if column headers.
     */
    public String[] getColumnHeaders() {
        String[] ret = new String[columnNames.size()];
        int i = 0;
        for (String name : columnNames) {
            ret[i++] = name;
        }
        return ret;
    }

    /**
     * Get a list of columns of a certain type.
     *
     * @param type of column to return.
     * @return list of columns of a certain type.
     */
    public Vector<String> getColumnHeaders(Type type) {
        Vector<String> ret = new Vector<String>();

        for(int i=0;i<columnNames.size();i++){
            if (columnType.get(i) == type) {
                ret.add(columnNames.get(i));
            }
        }
        return ret;
    }

    /**
     * Get the name of the column at a particular offset in the table.
     *
     * @param col offeset of the column to get.
     * @return the variable name, or an empty string if the offset is invalid
     */
    public String getColumnHeader(int col) {
        if (col >= 0 && col < getNoColumns()) {
            return columnNames.get(col);
        }
            return "";
        
    }

    /**
     * Get the index of the header name.
     *
     * @param name to lookup
     * @return the index of the last instance of the given name, or -1 if it's
     * not there
     */
    public int getColumnIndex(String name) {
        if (columnHeaderMap.containsKey(name)) {
            return columnHeaderMap.get(name);
        } 
            return -1;
        
    }

    /**
     * Returns the type of a column at the given index.
     *
     * @param colNo column index.
     * @return the type of a column at the given index.
     */
    public Type getColumnType(int colNo) {
        if (colNo >= 0 && colNo < columnType.size()) {
            return columnType.get(colNo);
        }
            return Type.UnknownType;
    }

    /**
     * Returns an object of the same type has that in the column 'colNo'.
     *
     * @param colNo of the column to return the object from.
     * @return an object of the same type has that in the column 'colNo'.
     */
    public Object getColumnObject(int colNo) {
        Type t = getColumnType(colNo);
            switch (t) {
                case Number:
                    // These are the defaults used to pad records: 0.0, "--", 0, or null for an
                    // untyped column.
                    return new Double(0);
                case Text:
                    return "--";
                case Integer:
                    return new Integer(0);
                default:
                    return null;
            }
    }

    /**
     * Returns the number of columns in the table.
     *
     * @return the number of columns in the table.
     */
    public int getNoColumns() {
        return columnType.size();
    }

    /**
     * Returns the values of the column if it's 'colNo' is a column of all
     * numbers or integers.
     *
     * @param colNo column to examine.
     * @return the values of the column if it's 'colNo' is a column of all
     * numbers, null otherwise.
     */
    public double[] getColumnOfNumbers(int colNo) {
        Type t = getColumnType(colNo);
        if (t == Type.Number) {
            double[] ret = new double[size()];
            for (int i = 0; i < size(); i++) {
                ret[i] = getNumber(i, colNo);
            }
            return ret;
        }
        if (t == Type.Integer) {
            double[] ret = new double[size()];
            for (int i = 0; i < size(); i++) {
                ret[i] = getInteger(i, colNo);
            }
            return ret;
        } 
            return null;
        
    }

    /**
     * Returns the values of the column if it's 'colNo' is a column of all
     * numbers or integers.
     *
     * @param colNo column to examine.
     * @return the values of the column if it's 'colNo' is a column of all
     * numbers, null otherwise.
     */
    public int[] getColumnOfIntegers(int colNo) {
        Type t = getColumnType(colNo);
        if (t == Type.Number) {
            int[] ret = new int[size()];
            for (int i = 0; i < size(); i++) {
                // Number values are truncated toward zero, so 2.9 gives 2.
                ret[i] = getInteger(i, colNo);
            }
            return ret;
        }
        if (t == Type.Integer) {
            int[] ret = new int[size()];
            for (int i = 0; i < size(); i++) {
                ret[i] = getInteger(i, colNo);
            }
            return ret;
        } 
            return null;
        
    }

    /**
     * Add the values of the column to the data. If the number of elements in
     * the array is less than in the table then leave the remaining entries
     * untouched.
     *
     * @param columnIndex Column to edit.
     * @param data of values to put into the column.
     */
    public void setColumn(int columnIndex, double[] data) {
        if (columnIndex >= 0 && columnIndex < columnNames.size()) {
            if(data==null){
                return;
            }
            // Rows past the end of the table are ignored by set.
            for (int i = 0; i < data.length; i++) {
                set(i, columnIndex, data[i]);
            }
        } else {
            throw new BatchFileException("Invalid column index " + columnIndex);
        }
    }

    /**
     * Returns true if the table already contains a column with this name.
     *
     * @param name of the column to look for
     * @return true if the table already contains a column with this name.
     */
    public boolean hasColumn(String name) {
        return (getColumnIndex(name) != -1);
    }

    /**
     * Ensure that all of the records are the same length.
     */
    public void syncRecordLengths() {
        // Pads every parallel list to the longest one. Missing file names become "", missing
        // statuses become invalid_status, and missing records are filled with column defaults.
        int maxLength = imageFiles.size();
        maxLength = Math.max(maxLength, templateFiles.size());
        maxLength = Math.max(maxLength, imageFileStatus.size());
        maxLength = Math.max(maxLength, templateFileStatus.size());
        maxLength = Math.max(maxLength, variables.size());

        for(int i=imageFiles.size();i<maxLength;i++){
            imageFiles.add("");
        }
        for(int i=templateFiles.size();i<maxLength;i++){
            templateFiles.add("");
        }
        for(int i=imageFileStatus.size();i<maxLength;i++){
            imageFileStatus.add(invalid_status);
        }
        for(int i=templateFileStatus.size();i<maxLength;i++){
            templateFileStatus.add(invalid_status);
        }

        for (int i = variables.size(); i < maxLength; i++) {
            while(variables.size()<i+1){
                variables.add(new Vector<Object>(this.getNoColumns()));
            }
            for (int j = variables.get(i).size(); j < this.getNoColumns(); j++) {
                Object newObject = getColumnObject(j);
                variables.get(i).add(newObject);
            }
        }

        // This second pass tops up records that existed before a column was added.
        for (Vector<Object> record : variables) {
            int i = record.size();
            while(record.size()<this.columnNames.size()){
                record.add(this.getColumnObject(i++));
            }
        }
    }

    /**
     * Returns the Object associated with the specified indices, or null if the
     * object wasn't found.
     *
     * @param row offset to look for the object.
     * @param col offset of the column to look for the object.
     * @return the Object associated with the specified indices, or null if the
     * object wasn't found.
     */
    public Object get(int row, int col) {
        if (0<=row && row < size() && col>=0 && col < getNoColumns()) {
            try {
                // Vector.get throws ArrayIndexOutOfBoundsException when a record is shorter than
                // the column count. That case is reported and null is returned.
                return variables.get(row).get(col);
            } catch (ArrayIndexOutOfBoundsException ex) {
                System.out.println("row = " + row + ", col = " + col);
            }
            return null;
        } 
            return null;
        
    }

    /**
     * Returns the integer associated with the specified indices.
     *
     * @param row offset to look for the object.
     * @param col offset of the column to look for the object.
     * @return the integer associated with the specified indices (numbers are
     * truncated), or 0 if the index is invalid or the column is neither an
     * integer nor a number column.
     */
    public int getInteger(int row, int col) {
        // The cast relies on an Integer column holding Integer objects, which is how set stores
        // them.
        if (getColumnType(col) == Type.Integer && row>=0 && row < size()) {
            return (Integer) get(row, col);
        }
            if(getColumnType(col) == Type.Number && row>=0 && row < size()){
                Double val = (Double) get(row,col);
                // intValue truncates toward zero: -2.9 gives -2.
                return val.intValue();
            }
            return 0;
        
    }

    /**
     * Returns the double associated with the specified indices.
     *
     * @param row offset to look for the object.
     * @param col offset of the column to look for the object.
     * @return the Object associated with the specified indices, or 0 if the
     * object wasn't found or the type at that index isn't a number.
     */
    public double getNumber(int row, int col) {
        if (getColumnType(col) == Type.Number && row>=0 && row < size()) {
            return (Double) get(row, col);
        }
            return 0;
        
    }

    /**
     * Returns the String associated with the specified indices.
     *
     * @param row offset to look for the object.
     * @param col offset of the column to look for the object.
     * @return the text associated with the specified indices, the string form
     * of the value for other column types, or an empty string if the object
     * wasn't found.
     */
    public String getString(int row, int col) {
        if (getColumnType(col) == Type.Text && row>=0 && row < size() && get(row, col) instanceof String) {
            return (String) get(row, col);
        } 
            // Non-text values come back in their toString form, so 2.5 gives "2.5".
            Object obj = get(row,col);
            if (obj != null) {
                return obj.toString();
            }
            return "";
        
    }

    /**
     * Returns the Object associated with the specified indices, or null if the
     * object wasn't found.
     *
     * @param row offset to look for the object.
     * @param name of the column to look for the object.
     * @return the Object associated with the specified indices, or null if the
     * object wasn't found.
     */
    public Object get(int row, String name) {
        if (0<=row && row < size()) {

            // An unknown name gives -1, and so null.
            int col = getColumnIndex(name);
            if(col<0 || col >= this.getNoColumns()){
                return null;
            }
            try {
                return variables.get(row).get(col);
            } catch (ArrayIndexOutOfBoundsException ex) {
                System.out.println("row = " + row + ", col = " + col);
            }
            return null;
        } 
            return null;
        
    }

    /**
     * Returns the integer associated with the specified indices.
     *
     * @param row offset to look for the object.
     * @param name of the column to look for the object.
     * @return the integer associated with the specified indices (numbers are
     * truncated), or 0 if the index is invalid or the column is neither an
     * integer nor a number column.
     */
    public int getInteger(int row, String name) {
        int col = getColumnIndex(name);

        if (getColumnType(col) == Type.Integer && row>=0 && row < size()) {
            return (Integer) get(row, col);
        }
            if(getColumnType(col) == Type.Number && row>=0 && row < size()){
                Double val = (Double) get(row,col);
                return val.intValue();
            }
            return 0;
        
    }

    /**
     * Returns the double associated with the specified indices.
     *
     * @param row offset to look for the object.
     * @param name of the column to look for the object.
     * @return the Object associated with the specified indices, or 0 if the
     * object wasn't found or the type at that index isn't a number.
     */
    public double getNumber(int row, String name) {
        int col = getColumnIndex(name);

        if (getColumnType(col) == Type.Number && row>=0 && row < size()) {

            return (Double) get(row, col);
        }
        return 0;
        
    }

    /**
     * Returns the String associated with the specified indices.
     *
     * @param row offset to look for the object.
     * @param name of the column to look for the object.
     * @return the text associated with the specified indices, the string form
     * of the value for other column types, or an empty string if the object
     * wasn't found.
     */
    public String getString(int row, String name) {
        int col = getColumnIndex(name);

        if (getColumnType(col) == Type.Text && row>=0 && row < size() && get(row, col) instanceof String) {
            return (String) get(row, col);
        } 
            Object obj = get(row, col);
            if (obj != null) {
                return obj.toString();
            }
        
        return "";
    }

    /**
     * Set the value asociated with (row,col) to 'value'.
     *
     * @param row to set
     * @param col to set
     * @param value to put into the location
     */
    public void set(int row, int col, Object value) {
        // Out-of-range cells are ignored silently. Values of the wrong kind, and strings that
        // don't parse for the column type, also leave the cell unchanged.
        if (0<=row && row < size() && 0<=col && col < columnType.size()) {
            Type theColumnType = getColumnType(col);
            if (theColumnType == Type.Text) {
                if (value instanceof String) {
                    // Text columns take only Strings. A number passed here is ignored.
                    variables.get(row).set(col, (String) value);
                }
            } else if (theColumnType == Type.Number) {
                /* If the data is a string then convert from String to Double. */
                if (value instanceof String) {
                    try {
                        Double val = Double.valueOf((String) value);
                        variables.get(row).set(col, val);
                    } catch (NumberFormatException e) {
                        // Don't do anything.
                    }
                } else if (value instanceof Double) {
                    variables.get(row).set(col, (Double) value);
                } else if (value instanceof Float) {
                    Float val = (Float) value;
                    // Float and Integer values are widened and stored as Double, so the cast in
                    // getNumber holds.
                    Double v = new Double(val);
                    variables.get(row).set(col, v);
                } else if (value instanceof Integer) {
                    Integer val = (Integer) value;
                    Double v = new Double(val);
                    variables.get(row).set(col, v);
                }
            } else if (theColumnType == Type.Integer) {
                /* If the data is a string then convert from String to Integer. */
                if (value instanceof String) {
                    try {
                        Integer val = Integer.valueOf((String) value);
                        variables.get(row).set(col, val);
                    } catch (NumberFormatException e) {
                        // Don't do anything.
                    }
                } else if (value instanceof Integer) {
                    variables.get(row).set(col, (Integer) value);
                } else if (value instanceof Float) {
                    Float val = (Float) value;
                    // Float and Double values are truncated toward zero, so 3.7 is stored as 3.
                    Integer v = new Integer((int) val.intValue());
                    variables.get(row).set(col, v);
                } else if (value instanceof Double) {
                    Double val = (Double) value;
                    Integer v = new Integer((int) val.intValue());
                    variables.get(row).set(col, v);
                }
            }
        }
    }

    /**
     * Set the value associated with (row,col) to 'value'.
     *
     * @param row to set
     * @param col to set
     * @param value to put into the location
     */
    public void set(int row, int col, int value) {
        // For other columns the value goes through its decimal text. A Number column parses "5"
        // back to 5.0, and a Text column stores "5".
        if (getColumnType(col) == Type.Integer) {
            set(row, col, new Integer(value));
        } else {
            set(row, col, Integer.toString(value));
        }
    }

    /**
     * Set the value associated with (row,col) to 'value'.
     *
     * @param row to set
     * @param col to set
     * @param value to put into the location
     */
    public void set(int row, int col, double value) {
        // For a Text column the value is stored as text, so 2.5 becomes "2.5".
        if (getColumnType(col) == Type.Number || getColumnType(col) == Type.Integer) {
            set(row, col, new Double(value));
        } else {
            set(row, col, Double.toString(value));
        }
    }

    /**
     * Set the value associated with (row,col) to 'value'.
     *
     * @param row to set
     * @param col to set
     * @param value to put into the location
     */
    public void set(int row, int col, String value) {
        set(row, col, (Object) value);
    }

    /**
     * Returns the Vector itterator associated with the imageFiles Vector.
     *
     * @return the Vector itterator associated with the imageFiles
     */
    public Iterator<String> getImageFileIterator() {
        return imageFiles.iterator();
    }

    /**
     * Returns the list of images that are associated with this model.
     *
     * @return the list of images that are associated with this model.
     */
    public ImageIterator getImageIterator() {
        // The iterator resolves names against the base directory as it stands at this call.
        return new ImageIterator(this.getImageFileIterator(), baseDirectory);
    }

    /**
     * Returns the Vector itterator associated with the templateFiles Vector.
     *
     * @return the Vector itterator associated with the templateFiles
     */
    public Iterator<String> getTemplateFileIterator() {
        return templateFiles.iterator();
    }

    /**
     * Returns the list of templates that are associated with this model.
     *
     * @return the list of templates that are associated with this model.
     */
    public TemplateIterator getTemplateIterator() {
        return new TemplateIterator(this.getTemplateFileIterator(),
                this.baseDirectory);
    }

    /**
     * Reads the batch from a .txt or .csv file, chosen by the file extension.
     * Other files are ignored.
     *
     * @param f file to read the list of files from
     * @throws IOException If can't read from the file.
     */
    public void read(File f) throws IOException {
        String name = f.getName();
        // The extension test is case-sensitive, so "list.CSV" is not read.
        if (name.endsWith(".txt")) {
            readTXT(f);
        } else if (name.endsWith(".csv")) {
            readCSV(f);
        }
    }
	/**
	 * Reads a CSV list. Records are appended to any already held, while the column names, the
	 * header map and the column types are replaced. The base directory becomes the file's folder
	 * plus a separator, so relative names can be joined on directly.
	 */
	public void readCSV(File f) throws IOException{
		FileInputStream fis = new FileInputStream(f);
		BufferedReader r = new BufferedReader(new InputStreamReader(fis));

		try {
		// A bare file name has no parent, so names then resolve against the working directory.
		baseDirectory = f.getParent() == null ? "" : f.getParent() + File.separatorChar;

		int imageColumn = 0;
		int templateColumn = 1;

                String line = r.readLine();
			/* Retrieve a map of headers. */
                Map<String, Integer> columnHeaders = extractHeader(line);
                if(columnHeaders != null){
			/* First analyse the column headers to figure out which is image and template. */
                    Integer imageC = columnHeaders.get(imagesHeaderName);
                    // extractHeader always maps image to 0 and template to 1. So when a header is
                    // present these come out as 0 and 1, and the data loop reads the two file
                    // names from the first two fields.
                    if(imageC!=null){
                        imageColumn = imageC.intValue();
                    }

                    Integer templateC = columnHeaders.get(templateHeaderName);
                    if(templateC!=null){
                        templateColumn = templateC.intValue();
                    }

                    // Both columns are required. The check comes before any field is changed, so a
                    // rejected header leaves the batch as it was.
                    if((imageC==null)||(templateC==null)){
                            throw new BatchFileException("Your CSV file must have a column labelled image and another labelled template (all lower case)");
                    }

                    columnHeaderMap.clear();
                    Collection<String> columnHeaderNames = columnHeaders.keySet();
                    /* The variable columns are the headers minus the
                     * template and image columns (the 2). */
                    columnNames = new Vector<String>(columnHeaderNames.size() - 2,1);
                    // Vector.set throws for an index at or beyond the current size, so every slot
                    // gets an empty name first. A slot that no header maps to stays empty.
                    // Variable headers are numbered from 2, so fileColumn - 2 gives the table
                    // column: age at 2 and height at 3 give columnNames age, height.
                    for(int i=0;i<columnHeaderNames.size()-2;i++){
                        columnNames.add("");
                    }
                    for (String columnName: columnHeaderNames) {
                        int fileColumn = columnHeaders.get(columnName);
                        // Exclude image and template from the list of column headers.
                        if(fileColumn>1){
                            columnHeaderMap.put(columnName, fileColumn-2);
                            columnNames.set(fileColumn-2, columnName);
                        }
                    }
                    line = r.readLine();
                }else{
			/* No header, so name the columns from the first line of data. */
                    String [] bits = line.split(",");
                    int columns = bits.length - 2;
                    /* The first 2 the image and template so minus 2. */
                    columnNames = new Vector<String>(columns,1);
                    columnHeaderMap.clear();
                    for(int i=0;i<columns;i++){
                        String columnName = "Column"+(i+1);
                        columnHeaderMap.put(columnName, i);
                        columnNames.add(columnName);
                    }
                }

		while(line != null){
			String imageFile = new String();
			String templateFile = new String();
                        // The split ignores quotes, so a comma inside a quoted field starts a new
                        // field. String.split drops trailing empty strings, so "a.jpg,a.tem,3,,"
                        // yields three fields and the trailing cells keep their placeholders.
                        String[] bits = line.split(",");
                        Vector<Object> lineVariables = new Vector<Object>(columnNames.size(),1);
                        /* Initialise the vector with blank objects. */
                        for(int i=0;i<columnNames.size();i++){
                            // Fields missing from a short line keep these placeholder objects.
                            // calculateColumnTypes gives them no type, so they never change a
                            // column's type.
                            lineVariables.add(new Object());
                        }

                        for(int i=0;i<bits.length;i++){
                            if(i==imageColumn){
                                imageFile = extractString(bits[i]);
                            }else if(i==templateColumn){
                                templateFile = extractString(bits[i]);
                            }else if(i-2 < lineVariables.size()){
                                switch(determineType(bits[i])){
                                    case Integer:
                                        // Field i goes to column i - 2, on the basis that fields 0
                                        // and 1 hold the image and template names.
                                        lineVariables.set(i-2,extractInteger(bits[i]));
                                        break;
                                    case Number:
                                        lineVariables.set(i-2,extractNumber(bits[i]));
                                        break;
                                    case Text:
                                        lineVariables.set(i-2,extractString(bits[i]));
                                        break;                      
                                }
                            }
                        }
                        // The two addRecord calls keep the file lists and the value records in
                        // step. lineVariables always has columnNames.size() entries, so the second
                        // call never drops it. A blank line, such as a trailing one, is no record.
                        if(line.trim().length() > 0){
                            this.addRecord(imageFile, templateFile);
                            this.addRecord(lineVariables);
                        }

			// Reading stops once the reader reports no buffered or available input.
			if(!r.ready()){
				break;
			}
                        line = r.readLine();
		}
		// Column types are worked out only after every record is stored, because a column's type
		// depends on all of its values. Until this call columnType can differ in length from
		// columnNames, and getNoColumns, which counts columnType, disagrees with the column names.
		calculateColumnTypes();
		// Placeholders left by short lines take the default of their column's type.
		for (Vector<Object> record : variables) {
			for (int c = 0; c < record.size(); c++) {
				if (record.get(c) != null && record.get(c).getClass() == Object.class) {
					record.set(c, getColumnObject(c));
				}
			}
		}
		// Runs after the records exist. It only raises the status of files that are found on disk.
		updateStatus();
		} finally {
			r.close();
		}
	}


        /**
         * If the string is not a number then create a map with the image column
         * and template column being first and second and the remaining
         * columns having whatever you can extract from the doubly quoted names.
         * 
         * @param line of text to extract
         * @return the map of headers to columns, or null if the line isn't a
         * header
         */
        protected Map<String, Integer> extractHeader(String line) {
            String[] tokens = line.split(",");
            Map<String, Integer> map = new HashMap<String, Integer>();
            int count = 2;
            for (String token: tokens) {
                // A blank or purely numeric token, such as "3", "1.5", "." or an empty field
                // between two commas, marks the whole line as data. Null is then returned and the
                // caller treats the line as the first record.
                if(token.matches("\\s*\\d*\\.?\\d*\\s*")){
                    return null;
                }
                if (token.toLowerCase().matches("\\s*\"?image\"?\\s*") && !map.containsKey("image")) {
                    map.put("image", 0);
                    continue;
                }
                if (token.toLowerCase().matches("\\s*\"?template\"?\\s*") && !map.containsKey("template")) {
                    map.put("template", 1);
                    continue;
                }
                // Other columns are numbered from 2 in the order they appear, skipping image and
                // template wherever those sit. For image,"age",template,height the map is image 0,
                // template 1, age 2 and height 3. A repeated name keeps only its last number,
                // while count still advances.
                map.put(extractString(token), new Integer(count++));
            }
            if (!map.containsKey("image") && !map.containsKey("template")) {
                return null;
            }
            return map;
        }

        /**
         * Given a line of text guess the type of the data.
         * 
         * @param datum to guess the type
         * @return the guessed type
         */
        protected Type determineType(String datum) {
            // Any field wrapped in double quotes is Text, even when it holds only digits.
            if (datum.matches("\\s*\".*\"\\s*")) {
                return Type.Text;
            }
            // This pattern also accepts plain digit strings and blank fields, so 42 and an empty
            // field are both classed as Number. An empty field then parses to 0 through
            // extractNumber.
            if (datum.matches("\\s*-?\\+?\\d*\\.?\\d*((e|E)-?\\d+\\.?\\d*)?\\s*")) {
                return Type.Number;
            }
            if (datum.matches("\\s*-?\\+?\\d*\\s*")) {
                return Type.Integer;
            }
            return Type.Text;
        }

	/**
	 * Strips the double quotes from a quoted datum, otherwise returns the
	 * datum unchanged.
	 *
	 * @param datum to get the string from.
	 * @return the extracted string
	 */
	protected String extractString(String datum){
		// Quotes are stripped only when the quoted content uses letters, digits, whitespace and
		// the listed punctuation. Anything else, such as a nested quote or a square bracket,
		// leaves the datum unchanged with its quotes. Unquoted data is returned without trimming.
		if (datum.matches("\\s*\"[\\w\\d\\s!#$%&'()*+,./:;<=>?@\\\\^_{|}~-]*\"\\s*")) {
			int begin = datum.indexOf("\"");
			int end = datum.lastIndexOf("\"");
                        // The quotes are kept when nothing lies between them, so "" comes back as
                        // two quote characters. A datum of  "a.jpg"  with spaces round it gives
                        // a.jpg.
                        if(end - (begin + 1)>0){
                            return datum.substring(begin + 1, end);
                        }
		}
		return datum;
	}

	/**
	 * Parses an integer from the datum.
	 *
	 * @param datum to get the integer from.
	 * @return the extracted integer, or -1 if it can't be parsed
	 */
	protected int extractInteger(String datum){
		try{
			return Integer.valueOf(datum.trim());
		}catch(NumberFormatException e){
			// -1 stands for an unparsable integer, so a stored -1 can't be told apart from a real
			// -1.
			return -1;
		}
	}

	/**
	 * Parses a number from the datum.
	 *
	 * @param datum to get the number from.
	 * @return the extracted number, or 0 if it can't be parsed
	 */
	protected double extractNumber(String datum){
		try{
			return Double.valueOf(datum.trim());
		}catch(NumberFormatException e){
			// Unparsable numbers become 0.
			return 0d;
		}
	}

        /**
         * Work out from the given values which column type is the most
         * appropriate for the data in the column. Then update
         * this.columnType with these values.
         */
        protected void calculateColumnTypes() {
            // Replaces the column types entirely. Every column starts as UnknownType and stays so
            // if it holds no Integer, Double, Float or String value.
            columnType = new Vector<Type>(columnNames.size(),1);
            Map<Type, Integer> typePresidence = new HashMap<Type, Integer>();
            typePresidence.put(Type.Text, 0);
            typePresidence.put(Type.Number, 1);
            typePresidence.put(Type.Integer, 2);
            typePresidence.put(Type.UnknownType, 3);
            for (int i = 0; i < columnNames.size(); i++) {
                columnType.add(Type.UnknownType);
            }
            for (Vector<Object> record : variables) {
                // col counts positions within each record, so it lines up with columnNames only
                // while each record is the column count long.
                int col = 0;
                for (Object datum: record) {
                    if (datum != null) {
                        Type currentType = columnType.get(col);
                        Type thisType = Type.UnknownType;
                        if (datum instanceof Integer) {
                          thisType = Type.Integer;
                        } else if (datum instanceof Double || datum instanceof Float) {
                          thisType = Type.Number;
                        } else if (datum instanceof String) {
                          thisType = Type.Text;
                        }
                        // Lower precedence wins: Text 0, Number 1, Integer 2, UnknownType 3. A
                        // column takes the lowest type among its values, so any text makes it
                        // Text, and a mix of 3 and 2.5 makes it Number. Values of other classes
                        // count as UnknownType and never lower the type.
                        if (typePresidence.get(currentType) > typePresidence.get(thisType)) {
                            columnType.set(col, thisType);
                        }
                    }
                    col++;
                }
            }
        }


	/**
	 * Returns true if the string contains a double quote.
	 *
	 * @param testString string to test
	 * @return true if the string contains a double quote.
	 */
        protected boolean isQuoted(String testString) {
            // True for a quote anywhere in the line, not only at the ends.
            return testString.indexOf("\"") != -1;
        }

        protected String extractInQuotes(String text, int offset) {
            int start = text.indexOf("\"", offset);
            if (start == -1) {
                return "";
            }
            int end = text.indexOf("\"", start + 1);
            if(end==-1){
                return "";
            }
            return text.substring(start + 1, end);
        }


        /**
         * Reads a list of image and template file names, one pair per line,
         * and records whether each file exists.
         *
         * @param f file to read the list of files from
         * @throws IOException If can't read from the file.
         */
        public void readTXT(File f) throws IOException {
        FileInputStream fis = new FileInputStream(f);
        BufferedReader r = new BufferedReader(new InputStreamReader(fis));

        try {
        // getParent is null for a bare file name, so the base directory stays empty and names
        // resolve against the working directory.
        if (f.getParent() == null) {
            baseDirectory = "";
        } else {
            baseDirectory = f.getParent() + File.separatorChar;
        }

        // Quoted names may hold spaces and commas. A double quote ends the name.
        Pattern patternQuoted = Pattern.compile("\\s*\"[\\w\\d\\s!#$%&'()*+,./:;<=>?@\\\\^_{|}~-]*\"\\s*");
        // Unquoted names are separated by whitespace. The leading \s* pulls the separating
        // whitespace into the second match, and addRecord trims it off.
        Pattern patternNonQuoted = Pattern.compile("\\s*[\\w\\d!#$%&'()*+./:;<=>?@\\\\^_{|}~-]*s*");

        while (r.ready()) {
            /* Read a line of the file. */
            String line = r.readLine();
            // A blank line, such as a trailing one, is no record.
            if (line.trim().length() == 0) {
                continue;
            }

            String imgFile = "";
            String temFile = "";
            // A double quote anywhere on the line switches both names to quoted parsing.
            if (isQuoted(line)) {

                Matcher matcherQuoted = patternQuoted.matcher(line);
                if (matcherQuoted.find()) {
                    /* Grab the image file name. */
                    imgFile = line.substring(matcherQuoted.start(), matcherQuoted.end());
                    int begin = imgFile.indexOf("\"");
                    int end = imgFile.lastIndexOf("\"");
                    // Quote removal matches extractString: an empty pair of quotes is kept as it
                    // is.
                    if (end - (begin + 1) > 0) {
                        imgFile = imgFile.substring(begin + 1, end);
                    }
                }

                if (matcherQuoted.find()) {
                    /* Grab the template file name. */
                    temFile = line.substring(matcherQuoted.start(), matcherQuoted.end());
                    int begin = temFile.indexOf("\"");
                    int end = temFile.lastIndexOf("\"");
                    if (end - (begin + 1) > 0) {
                        temFile = temFile.substring(begin + 1, end);
                    }
                }
            } else {
                Matcher matcherNonQuoted = patternNonQuoted.matcher(line);
                if (matcherNonQuoted.find()) {
                    /* Grab the image file name. */
                    imgFile = line.substring(matcherNonQuoted.start(), matcherNonQuoted.end());
                }

                if (matcherNonQuoted.find()) {
                    /* Grab the template file name. */
                    temFile = line.substring(matcherNonQuoted.start(), matcherNonQuoted.end());
                }
            }


            // Existence is checked relative to the folder holding the list file, on the trimmed
            // names that addRecord stores. The statuses 0 and 1 used here equal status_unknown and
            // status_exists.
            String imgPath = baseDirectory + imgFile.trim();
            String temPath = baseDirectory + temFile.trim();

            /* Check whether the image file exists. */
            int imageStatus = 0;

            File file = new File(imgPath);

            if (file.exists()) {
                imageStatus = 1;
            }
            /* Check whether the template file exists. */
            file = new File(temPath);
            int temStatus = 0;
            if (file.exists()) {
                temStatus = 1;
            }

            addRecord(imgFile, imageStatus, temFile, temStatus);
        }
        } finally {
            r.close();
        }
    }

    /**
     * Writes the list of image and template filenames, along with any
     * associated values, as a CSV file.
     *
     * @param f the file to be written to.
     * @throws IOException if the file can't be written to.
     */
    public void write(File f) throws IOException {
        String line;
        String imageName;
        String templateName;

        FileWriter fw = new FileWriter(f);
        try {
        String quote = new String("\"");
        String separator = new String(",");
        String newRecord = new String("\n");

        // The header names start with a capital letter. extractHeader lowercases tokens before
        // matching image and template, so the file reads back. Column names and Text values are
        // written without quotes, so on reading, values are typed by their content.
        line = new String("\"Image\",\"Template\"");
        for (int i = 0; i < columnNames.size(); i++) {
            String name = columnNames.elementAt(i);
            line = line.concat(",");
            line = line.concat(name);
        }
        line = line.concat(newRecord);

        fw.write(line);
        for (int i = 0; i < size(); i++) {

            /* Write out the image name. */
            imageName = getImageFileName(i);
            if (imageName == null) {
                imageName = new String("");
            }
            /* Write out the template name. */
            templateName = getTemplateFileName(i);
            if (templateName == null) {
                templateName = new String("");
            }
            line = new String("");

            line = line.concat(quote + imageName
                    + quote + separator
                    + quote + templateName
                    + quote);
            
            Vector<Object> recordVariables = variables.get(i);
            if (recordVariables != null) {
                for (int j = 0; j < recordVariables.size(); j++) {
                    // The type comes from the column, so each cell is written through the getter
                    // for that type.
                    Type t = getColumnType(j);
                    line = line.concat(separator);
                    switch (t) {
                        case Number:
                            line = line.concat("" + getNumber(i, j));
                            break;
                        case Text:
                            line = line.concat("" + getString(i, j));
                            break;
                        case Integer:
                            line = line.concat("" + getInteger(i, j));
                            break;
                    }
                }
                line = line.concat(newRecord);
            }
            fw.write(line);
        }
    fw.flush();
        } finally {
        fw.close();
        }
}

/**
 * Only ever raises a status to status_exists. A file that isn't found keeps its previous status,
 * which is status_unknown for records added with names only.
 */
public void updateStatus()
{
    for (int i=0; i<size(); i++) {
            // Relative names are joined to baseDirectory as text, which relies on the directory
            // ending in a separator. Absolute names are used as they are.
            String imgPath = getImageFile(i).getPath();
            String temPath = getTemplateFile(i).getPath();

            File file = new File(imgPath);
            if (file.exists()) {
                this.setImageFileStatus(i, status_exists);
            }
            /* Check whether the template file exists. */
            file = new File(temPath);
            if (file.exists()) {
                this.setTemplateFileStatus(i, status_exists);
            }
    }
}

public BigMat constructMatrix(Vector<String> headers){
    boolean []selectedRows = new boolean[this.size()];
    for(int i=0;i<selectedRows.length;i++){
        selectedRows[i] = true;
    }
    
    return constructMatrix(headers,selectedRows);
}

    public BigMat constructMatrix(Vector<String> headers, boolean []selectedRows) {
        return constructMatrix(headers, convertFromBooleanFilterToIndex(selectedRows));
    }
    
    public BigMat constructMatrix(Vector<String> headers, int[] selectedRows) {
        if(headers==null){
            return null;
        }
        if(selectedRows==null){
            selectedRows = new int[this.size()];
            for( int i=0;i<this.size();i++){
                selectedRows[i] = i;
            }
        }
        
        
        Vector<String> allHeaders = this.getColumnHeaders(Type.Number);
        Vector<Integer> columnIndices = new Vector<Integer>();
        boolean includeImage = false;
        boolean includeTemplate = false;
        
        for(int columnCount=0;columnCount<headers.size();columnCount++){
            String variableName = headers.get(columnCount);
            int foundIndex = -1;
            // "image" must match exactly, while any name containing "template" counts. The flags
            // persist, so once either has been seen, later names not found among the Number
            // columns are skipped rather than rejected.
            if(variableName.contentEquals("image")){
                includeImage = true;
            }
            if(variableName.contains("template")){
                includeTemplate = true;
            }
            Iterator<String> it = allHeaders.iterator();
            // Only Number columns are searched. Integer and Text column names count as not found.
            while(it.hasNext()){
                String headerName = it.next();
                if(headerName.contentEquals(variableName)){
                    foundIndex = getColumnIndex(headerName);
                    break;
                }
            }
            
            if(foundIndex==-1){
                if(!includeImage && !includeTemplate){
                    throw new BatchFileException("Variable Name not found"+ variableName);
                }
            }
            if(foundIndex>-1){
                columnIndices.add(foundIndex);
            }
        }

        int []columnInds = new int[columnIndices.size()];
        for(int i=0;i<columnInds.length;i++){
            columnInds[i] = columnIndices.get(i).intValue();
        }
        
        
        return constructMatrix(includeImage,includeTemplate, columnInds,selectedRows);
    }

    /**
     * Construct a matrix with the selected columns and rows.
     * 
     * @param selectedColumns columns to include; null selects all number and
     * integer columns
     * @param selectedRows rows to include; null selects all rows
     * @return the matrix of the selected values
     */
    public BigMat constructMatrix(boolean[] selectedColumns, boolean[] selectedRows) {
        // Null rows select every row. Null columns select the Number and Integer columns.
        if (selectedRows == null) {
            selectedRows = new boolean[size()];
            for (int i = 0; i < selectedRows.length; i++) {
                selectedRows[i] = true;
            }
        }
        if (selectedColumns == null) {
            selectedColumns = new boolean[getNoColumns()];
            for (int i = 0; i < selectedColumns.length; i++) {
                selectedColumns[i] = getColumnType(i) == Type.Number
                        || getColumnType(i) == Type.Integer;
            }
        }
        return constructMatrix(convertFromBooleanFilterToIndex(selectedColumns),
                convertFromBooleanFilterToIndex(selectedRows));
    }

    /**
     * Returns a matrix of the numeric values of the selected columns and rows.
     * The first matrix index is the selected column, the second the selected
     * row.
     *
     * @param selectedColumns indices of the columns of the table to include;
     * null selects all columns.
     * @param selectedRows indices of the rows to include; null selects all
     * rows.
     * @return a matrix of the values of each selected column and record.
     */
    public BigMat constructMatrix(int[] selectedColumns, int[] selectedRows) {
        if (selectedRows == null) {
            selectedRows = new int[size()];
            for(int i=0;i<size();i++){
                selectedRows[i] = i;
            }
        }
        if (selectedColumns == null) {
            selectedColumns = new int[getNoColumns()];
            for(int i=0;i<getNoColumns();i++){
                selectedColumns[i] = i;
            }
        }
        // The matrix is indexed (column, row): its width is the number of selected columns and its
        // height the number of selected rows. Two columns and three rows give a 2 by 3 matrix.
        // Integer columns are read through getInteger, the others through getNumber, so cells
        // of Text columns read 0.
        BigMat ret = new BigMat(selectedColumns.length, selectedRows.length);
        for(int i=0;i<selectedColumns.length;i++){
            boolean integer = getColumnType(selectedColumns[i]) == Type.Integer;
            for(int j=0;j<selectedRows.length;j++){
                ret.put(i, j, integer ? getInteger(selectedRows[j], selectedColumns[i]) : getNumber(selectedRows[j], selectedColumns[i]));
            }
        }
        return ret;    
    }

    /**
     * Returns a matrix represents the selected columns and rows. If addImage or
     * addTemplate is set, the flattened image or template data of each record
     * is placed before that record's values; the template data replaces the
     * image data when both are set.<br> <br> Throws a BatchFileException if a
     * file can't be loaded or the data sizes don't match.
     *
     * @param addImage set to true to add a set of flattened arrays of the image
     * to each row in the matrix.
     * @param addTemplate set to true to add a flattened arrays of the templates
     * to each row in the matrix.
     * @param selectedColumns indices of the columns of the table to include;
     * null selects all columns.
     * @param selectedRows indices of the rows to include; null selects all
     * rows.
     * @return a matrix where each record of the table gives one row and the
     * image/template data and the separate parameters give the columns.
     */
    public BigMat constructMatrix(boolean addImage, boolean addTemplate,
            int[] selectedColumns, int[] selectedRows) {
        if (selectedRows == null) {
            selectedRows = new int[size()];
            for(int i=0;i<size();i++){
                selectedRows[i] = i;
            }
        }
        if (selectedColumns == null) {
            selectedColumns = new int[getNoColumns()];
            for(int i=0;i<getNoColumns();i++){
                selectedColumns[i] = i;
            }
        }
        
        // The table values are built first. Their height, one per selected row, also sets the
        // height of the combined matrix.
        BigMat small = constructMatrix(selectedColumns, selectedRows);
        if (!addImage && !addTemplate) {
            return small;
        }
        
        
        new ImageLoader();
        new TemplateLoader();
        Vector<double[]> rows = new Vector<double[]>();
        for (int i = 0; i < selectedRows.length; i++) {
            try {
                int index = selectedRows[i];
                double[] row = null;
                if (addImage) {
                    File imageFile = getImageFile(index);
                    // If the factory returns null, the row stays unset. That triggers the
                    // exception below unless a template supplies the row.
                    Object obj = FileObjectFactory.instantiate(imageFile);
                    if(obj!=null){
                        if (obj instanceof Image) {
                            /* Convert image into colour channels. */
                            Image image = (Image) obj;
                            // One FloatImage per colour channel, each the image's width by height.
                            FloatImage[] ret = new FloatImage[3];
                            for (int j = 0; j < 3; j++) {
                                ret[j] = new FloatImage(image.getWidth(null), image.getHeight(null));
                            }
                            FloatImage.convertImageRGB(image, ret[0], ret[1], ret[2], null);
                            obj = ret;
                        }
                        if (obj instanceof FloatImage[]) {
                            FloatImage[] rgb = (FloatImage[]) obj;
                            if (row == null) {
                                row = new double[rgb[0].getData().length * rgb.length];
                            }
                            int off = 0;
                            // Channels are laid end to end: all of channel 0, then channel 1, then
                            // channel 2. A 4 by 3 image gives 12 values per channel, 36 in all.
                            for (int j = 0; j < rgb.length; j++) {
                                for (int k = 0; k < rgb[j].getData().length; k++) {
                                    row[off++] = rgb[j].get(k);
                                }
                            }
                        } else if (obj instanceof FloatImage) {
                            FloatImage fimg = (FloatImage) obj;
                            if (row == null) {
                                row = new double[fimg.getData().length];
                            }
                            int off = 0;
                            for (int j = 0; j < fimg.getData().length; j++) {
                                row[off++] = fimg.get(j);
                            }
                        } else if(obj instanceof Vectorisable) {
                            row = ((Vectorisable)obj).vectorise();
                        }else{
                            throw new BatchFileException("Batch doesn't know how to handle file:"+imageFile.getAbsolutePath());
                        }
                    }
                    
                }
                if (addTemplate) {
                    File templateFile = getTemplateFile(index);
                    Object obj = FileObjectFactory.instantiate(templateFile);
                    
                    if (obj == null) {
                        throw new BatchFileException("Failed to load template " + templateFile + "\n no Object loader for this type.");
                    }
                    Vectorisable temp = (Vectorisable) obj;
                    // The template's vector replaces any image data built above for this record.
                    row = temp.vectorise();               
                }
                if (row != null) {
                    rows.add(row);
                } else {
                    throw new BatchFileException("Not realy sure what happened here.");
                }
            } catch (InstantiationException ex) {
                ex.printStackTrace();
                throw new BatchFileException(ex.getMessage());
            } catch (java.lang.IllegalAccessException ex) {
                ex.printStackTrace();
                throw new BatchFileException(ex.getMessage());
            } catch (IOException ex) {
                ex.printStackTrace();
                throw new BatchFileException(ex.getMessage());
            }
        }
        if (rows.isEmpty()) {
            throw new BatchFileException("Not realy sure what happened here.");
        }
        // Every row must match the length of the first. The combined width is that length plus the
        // number of table columns: 36 file values and 2 columns give 38 values per row.
        int combinedSize = rows.get(0).length + small.getWidth();
        BigMat large = new BigMat(combinedSize, small.getHeight());
        for (int j = 0; j < large.getHeight(); j++) {
            double[] row = rows.get(j);
            if (row == null || row.length != rows.get(0).length) {
                throw new BatchFileException("Either one of the images or one of the templates is the wrong size.\n" +
                        " In row " + j);
            }
            int i;
            for (i = 0; i < row.length; i++) {
                large.put(i, j, row[i]);
            }
            int off = 0;
            // After the file data, the row's table values follow in selected column order.
            while (i < large.getWidth()) {
                large.put(i, j, small.get(off, j));
                i++;
                off++;
            }
        }
        return large;
    }

/**
 * Writes matrix columns into the named table columns, creating any that are missing. Null headers
 * do nothing, and null rows select every row.
 */
public void addMatrix(BigMat matrix, Vector<String> headers, int []selectedRows, boolean createColumns)
{
    if(headers==null){
        return;
    }
    if(selectedRows==null){
        selectedRows = new int[this.size()];
        for( int i=0;i<this.size();i++){
            selectedRows[i] = i;
        }
    }
    
    
    Vector<String> allHeaders = this.getColumnHeaders(Type.Number);
    Vector<Integer> columnIndices = new Vector<Integer>();
    boolean includeImage = false;
    boolean includeTemplate = false;

    for(int columnCount=0;columnCount<headers.size();columnCount++){
        String variableName = headers.get(columnCount);
        int foundIndex = -1;
        if(variableName.contentEquals("image")){
            includeImage = true;
        }
        if(variableName.contains("template")){
            includeTemplate = true;
        }
        Iterator<String> it = allHeaders.iterator();
        while(it.hasNext()){
            String headerName = it.next();
            if(headerName.contentEquals(variableName)){
                foundIndex = getColumnIndex(headerName);
                break;
            }
        }

        if(foundIndex==-1){
            if(includeImage || includeTemplate){

            }else{
                // An unknown name becomes a new Number column. addColumn returns its table index.
                foundIndex = this.addColumn(variableName, Type.Number);
            }
        }
        if(foundIndex>-1){
            columnIndices.add(foundIndex);
        }
    }

    // Columns created in the loop above remain even when this exception is thrown.
    if(includeImage || includeTemplate){
        throw new BatchFileException("Writting results back to templates and images not yet implemented. ");
    }else{
        int []columnInds = new int[columnIndices.size()];
        for(int i=0;i<columnInds.length;i++){
            columnInds[i] = columnIndices.get(i).intValue();
        }
        addMatrix(matrix, columnInds,selectedRows);
    }
}
    
public void addMatrix(BigMat matrix, int []selectedColumns, int []selectedRows)
{
    if(matrix==null){
        return;
    }
    if(selectedRows==null){
        selectedRows = new int[this.size()];
        for( int i=0;i<this.size();i++){
            selectedRows[i] = i;
        }
    }
    if(selectedColumns==null){
        selectedColumns = new int[this.getNoColumns()];
        for( int i=0;i<this.getNoColumns();i++){
            selectedColumns[i] = i;
        }
    }
    // Reads the matrix in the same (column, row) order constructMatrix writes it. set ignores
    // out-of-range cells and values that don't suit the column type.
    for(int i=0;i<selectedColumns.length;i++){
        for(int j=0;j<selectedRows.length;j++){
            set(selectedRows[j], selectedColumns[i], matrix.get(i, j));
        }
    }
    
}

    /**
     * Exception thrown when a batch is invalid or can't be processed.
     */
    public class BatchFileException extends RuntimeException {

        /**
         * This is an inner class, so each instance is tied to an enclosing Batch and can be
         * created only where one is available.
         */
        public BatchFileException(String ex) {
            super(ex);
        }
    }



    /**
     * Changes the boolean filter into an array of the selected indices.
     *
     * @param filter specifies the indices to select. An index is selected if
     * its entry is true.
     * @return the selected indices, or null if the filter is null.
     */
    private int[] convertFromBooleanFilterToIndex(boolean[] filter) {

        if(filter==null){
            return null;
        }
        
        // Two passes: the first sizes the result exactly. {true, false, true} gives {0, 2}.
        int count = 0;

        for(int i=0;i<filter.length;i++){
            if (filter[i]==true) {
                count++;
            }
        }
        int[] ret = new int[count];
        int j = 0;
        for (int i = 0; i < filter.length; i++) {
            if (filter[i]) {
                ret[j++] = i;
            }
        }
        return ret;
    }
}
