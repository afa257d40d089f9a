package Braratia;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.AbstractCollection;
import java.util.Iterator;
import java.util.Vector;

/**
 * This class is a minumal container class that wrappers a double[][] array for input/output to a file
 *
 */
public class CSVFile
{
        protected Vector<String> columnHeader = new Vector<String>();
	protected Vector<String> rowIDs = new Vector<String>();
        protected double [][] data = null;
        protected int noRecords =0;
        protected int noColumns =0;

        /**
         * Creates a new instance CSVFile reading from the given file.
         * @param f The file object.
         * @param idColumn True if leftmost column is a text id ; false if leftmost column is a double value.
         * @throws IOException
         */
        public CSVFile(File f,String split, boolean idColumn) throws IOException
        {
                read(f,split,idColumn);
        }

        /**
         * Creates a new instance of CSVFile with data determined from an set of value arrays
         * @param ac Any AbstractCollection of double[] objects,
         */
        public CSVFile(AbstractCollection<double []> ac)
        {
                Iterator<double []> iter = ac.iterator();
                double [] first = iter.next();
                if (first!=null){
                        data = new double[ac.size()][first.length];
                        this.noRecords = ac.size();
                        this.noColumns = first.length;
                        data[0] = first;
                        int i=1;
                        while (iter.hasNext())
                        {
                                data[i++] = (iter.next());
                        }
                }
        }

        /**
         * Creates a new instance of CSVFile with data determined from an set of value arrays
         * @param inData The data array
         */
        public CSVFile(double [][] inData)
        {
                this.data = inData;
                this.noRecords = data[0].length;
                this.noColumns = data.length;
        }

		public CSVFile(double [][] inData, Vector<String> cHeaders, Vector<String> rIDs)
        {
                if (cHeaders!=null) columnHeader = cHeaders;
				if (rIDs!=null) rowIDs = rIDs;
                this.data = inData;
                this.noRecords = data[0].length;
                this.noColumns = data.length;
        }

        /**
         * Gets the number of data records in the cvs file
         * @return the number of records
         */
        public int getNoRecords()
        {
                return this.noRecords;
        }
        
	/**
         * Gets the number of data columns in the cvs file
         * @return the number of columns
         */
	public int getNoColumns()
        {
                return this.noColumns;
        }

        /**
         * The data of this CSVFile
         * @return
         */
        public double [][]getData()
        {
                return data;
        }

        /**
         * Returns an element of the data array
         * @param i
         * @param j
         * @return
         */
        public double get(int i,int j)
        {
                if (i>=0 && i< data.length && j>=0 && j < data[0].length )
                {
                        return data[i][j];
                }
                return 0;
        }

        /**
         * Sets an element of the data array
         * @param i
         * @param j
         * @param val
         */
        public void set(int i,int j,double val)
        {
                if (i>=0 && i< data.length && j>=0 && j < data[0].length )
                {
                        data[i][j]=val;
                }
        }
        
    /**
     * Returns the ith column header 
     */ 
	public String getColumnHeader(int i)
	{
            if (i>=0 && i<columnHeader.size()){
                return columnHeader.get(i);
            }
                return "";
	}
	
	/**
	 * Returns the ith row ID
	 */
	public String getRecordID(int i)
	{
		if (i>=0&&i<rowIDs.size()) return rowIDs.get(i);
		return Integer.toString(i);
	}
        
        /**
         * Returns a reference to the vector of row IDS
         * @return 
         */
        public Vector<String> getIDs()
        {
            return rowIDs;
        }
	
    /**
     * Place a columnhHeader in the ith place
     */	
	public void setColumnHeader(int i,String header)
	{
            if (i<0||i>=this.getNoColumns()) return;
            while (columnHeader.size()<=i)
            {                
               columnHeader.add("");
            }
            columnHeader.set(i, header);
	}        
        
        /**
         * Reads the cvs file for the class
         * @param f The file object
         * @throws IOException
         */
        public void read(File f,String split,boolean idColumn) throws IOException
        {
            if (f!=null){
                FileInputStream fis = new FileInputStream(f);
                BufferedReader r = new BufferedReader(new InputStreamReader(fis));
                try {
                String line = r.readLine();
                columnHeader = extractHeader(line,split);
                rowIDs = new Vector<String>();
                Vector <Vector <Double> > newData = new Vector<Vector<Double> >();
                if (columnHeader!= null)
                {
                    line = r.readLine();
                }
                String [] temp = line.split(split);
                // A non-numeric first token means the first column holds row IDs
                if (!(temp[0].matches("\\s*-?\\+?\\d*\\.?\\d*((e|E)-?\\d+\\.?\\d*)?\\s*")))
                {
                    idColumn=true;
                }
                int maxWidth=0;
                while (true)
                {
                    String [] tokens = line.split(split);
                    Vector <Double> row = new Vector<Double>();
                    for (int i=0;i<tokens.length;i++)
                    {
                        if (i==0)
                        {
                            if (idColumn)
                            {
                                if (line.charAt(0)=='"'){                                    
                                    int startOffset = line.indexOf("\"")+1;
                                    int endOffset = line.indexOf("\"",startOffset);
                                    rowIDs.add(line.substring(startOffset,endOffset));
                                    tokens = line.substring(endOffset, line.length()).split(split);
                                }else{
                                    rowIDs.add(tokens[i]);
                                }
                            }else
                            {
                                if (tokens[i].matches("\\s*-?\\+?\\d*\\.?\\d*((e|E)-?\\d+\\.?\\d*)?\\s*"))
                                {
                                    row.add(new Double(tokens[i]));
                                }else
                                {
                                    if (newData.isEmpty())
                                    {
                                        idColumn=true;
                                        rowIDs.add(tokens[i]);
                                    }else
                                    {
                                        row.add(Double.NaN);
                                    }
                                }
                            }
                        }else{
                            row.add(tokens[i].trim().isEmpty() ? Double.NaN : new Double(tokens[i]));
                        }
                    }
                    if (row.size()> maxWidth) maxWidth = row.size();
                    if (row.size()>0)
                    {
                        newData.add(row);
                    }else
                    {
                        System.out.println("Blank line");
                    }
                    if (r.ready()==false) break;
                    line = r.readLine();
                }
                int newNoRecords= newData.size();
                if (maxWidth>0 && newNoRecords>0)
                {
                    data = new double[maxWidth][newNoRecords];
                    for (int i=0;i< newNoRecords;i++)
                    {
                        Vector<Double> row = newData.get(i);
                        for (int j=0;j<maxWidth;j++)
                        {					
                                data[j][i] = j < row.size() ? row.get(j) : Double.NaN;
                        }
                    }
                    this.noRecords = newNoRecords;
                    this.noColumns = maxWidth;
                }
                } finally {
                    r.close();
                }
            }
        }
        
        /**
         * Gets the data as a BigMat
         * @return
         */
        public BigMat getAsBigMat()
        {
            return new BigMat(data);
        }
        
        /**
         * Writes this as a .csv file
         * @param f File to write to
         * @param idColumn write the row id to the first column
         * @throws IOException
         */
        public void write(File f,String split,boolean idColumn,boolean headers) throws IOException
        {
            PrintStream ps = new PrintStream(f,"US-ASCII");
            if (headers)
            {
                if (columnHeader != null)
                {
                	for (String header : this.columnHeader)
                	{
                		ps.print( header + split);
                	}
                	ps.print("\n");
                }
            }
            for (int i=0; i< data.length; i++)
            {
                if (idColumn)
                {
                		if (this.rowIDs != null)
                		{
                			if (this.rowIDs.size() > i)
                			{
                				ps.print("\"" + this.rowIDs.get(i) +"\""+ split);
                			}else
                			{
                				ps.print( "\"\"" + split);
                			}
                		}else
                		{
                			ps.print("\"\"" + split);
                		}
                }
                for (int j=0; j< data[0].length; j++)
                {
                        ps.print(data[i][j]+ split);
                }
                ps.print("\n");
            }
            ps.flush();
            ps.close();
        }
        
        /**
         * Atemts to set the column headers from the supplied string
         * @param line
         * @return 
         */
        protected Vector<String> extractHeader(String line,String split)
        {
            String [] tokens = line.split(split);
            Vector<String> headers= new Vector<String>();
            int count =0;
            for (String token : tokens)
            {
                if (!token.trim().isEmpty() && token.matches("\\s*-?\\+?\\d*\\.?\\d*((e|E)-?\\d+\\.?\\d*)?\\s*"))
                {
                    // The token is a number
                    return null;
                }
                headers.add(token);
                // If we didn't get a number then instead we have 
                // column header
             }            
            return headers;
        }
}
