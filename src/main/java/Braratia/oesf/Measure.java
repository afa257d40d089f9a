package Braratia.oesf;

import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.Writer;

/**
 * Class to hold definitions of mathematical measures
 */
 
class Measure 
	{
	private int operation;
	private int arg1;
	private String name;
	private int arg2;

	/**
	 * Values are positional: write switches on literals 0..9 and read maps through parallel
	 * arrays, so renumbering must change all three.
	 */
	public static final int ANGLE_LINE_LINE = 0;  // Angle between two lines
	public static final int ANGLE_LINE_PLANE = 1;  // angle between a line and a plane
	public static final int ANGLE_PLANE_PLANE = 2;  // angle between two planes

	public static final int DISTANCE_POINT_POINT = 3;  // distance between two points
	public static final int DISTANCE_POINT_LINE = 4;  // distance between a point and a line
	public static final int DISTANCE_POINT_PLANE = 5;  // distance between a point and plane

	public static final int DISTANCE_LINE_LINE = 6;  // distance between two lines

	public static final int ANGLE_POINT_POINT_XAXIS = 7;  // angle between a line and the x (left/right) axis
	public static final int ANGLE_POINT_POINT_YAXIS = 8;  // angle between a line and the y (vertical) axis

	public static final int ANGLE_POINT_POINT_ZAXIS = 9;  // angle between a line and the z (front to back) axis

	public Measure()
		{}
	
	public Measure(int op, int val1, int val2, String name)
		{
		setOperation(op);
		setArg1(val1);
		setArg2(val2);
		this.name = name;
		}
		
	public void write(Writer w) throws IOException
		{
		String op = null;
		switch (getOperation())
			{
			case 0:	
				op = "ANGLE_LINE_LINE";
				break;
			case 1:	
				op = "ANGLE_LINE_PLANE";
				break;
			case 2:	
				op = "ANGLE_PLANE_PLANE";
				break;
			case 3:
				op = "DISTANCE_POINT_POINT";
				break;
			case 4:
				op = "DISTANCE_POINT_LINE";
				break;
			case 5:
				op = "DISTANCE_POINT_PLANE";
				break;
			case 6:
				op = "DISTANCE_LINE_LINE";
				break;
			case 7:	
				op = "ANGLE_POINT_POINT_XAXIS";
				break;
			case 8:	
				op = "ANGLE_POINT_POINT_YAXIS";
				break;
			case 9:
				op = "ANGLE_POINT_POINT_ZAXIS";
				break;
			default:
				break;
			}			
		// Unknown operation codes write nothing.
		if (op == null) return;
		
		// For example: ANGLE_LINE_LINE 3 7 "nose".
		w.write(op + " "+getArg1()+" "+getArg2()+" "+"\""+name+"\""+"\n");
		}
				
	/**
	 * The tokenizer must treat '_' as a word character, or operation labels split at the
	 * underscores.
	 */
	public void read(StreamTokenizer st) throws IOException
		{
		st.nextToken(); // TT_WORD = -3
		if ((st.ttype != StreamTokenizer.TT_WORD) && (st.ttype != '\"'))
			throw new IOException("File format error reading measure");
		String op = st.sval;
		String[] oplabels = {"ANGLE_LINE_LINE", "ANGLE_LINE_PLANE", "ANGLE_PLANE_PLANE", "DISTANCE_POINT_POINT", "DISTANCE_POINT_LINE", "DISTANCE_POINT_PLANE", "DISTANCE_LINE_LINE", "ANGLE_POINT_POINT_XAXIS", "ANGLE_POINT_POINT_YAXIS", "ANGLE_POINT_POINT_ZAXIS"};
		int[] ops = {ANGLE_LINE_LINE, ANGLE_LINE_PLANE, ANGLE_PLANE_PLANE, DISTANCE_POINT_POINT, DISTANCE_POINT_LINE, DISTANCE_POINT_PLANE, DISTANCE_LINE_LINE, ANGLE_POINT_POINT_XAXIS, ANGLE_POINT_POINT_YAXIS, ANGLE_POINT_POINT_ZAXIS};
		// Matching ignores case; an unknown label leaves operation unchanged, which is 0 for a new
		// instance.
		for (int i = 0; i < ops.length; i++)
			if (op.equalsIgnoreCase(oplabels[i]))
				{
				setOperation(ops[i]);
				break;
				}
		st.nextToken();  // TT_NUMBER = -2
		if (st.ttype != StreamTokenizer.TT_NUMBER)
			throw new IOException("File format error reading measure");	
		// Numbers are parsed as doubles and truncated: 3.9 becomes 3.
		setArg1((int) st.nval);
		st.nextToken();  //TT_NUMBER = -2
		if (st.ttype != StreamTokenizer.TT_NUMBER)
			throw new IOException("File format error reading measure");	
		setArg2((int) st.nval);
		st.nextToken();
		if ((st.ttype != StreamTokenizer.TT_WORD) && (st.ttype != '\"'))
			throw new IOException("File format error reading measure");
		name = new String(st.sval);
		}
	
	public int getOperation()
		{
		return operation;
		}

	public void setOperation(int operation)
		{
		this.operation = operation;
		}

	public int getArg1()
		{
		return arg1;
		}

	public void setArg1(int arg1)
		{
		this.arg1 = arg1;
		}

	public int getArg2()
		{
		return arg2;
		}

	public void setArg2(int arg2)
		{
		this.arg2 = arg2;
		}
	
	public void setName(String name)
		{
		this.name = name;
		}
		
	public String getName()
		{
		return name;
		}
	}
