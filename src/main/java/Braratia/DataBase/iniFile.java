/*
 * Keeps configuration data as a tree of named, optionally typed blocks, each holding a sorted map
 * from variable names to strings, double arrays, BigMat matrices or string lists. Reading
 * tokenizes text with a StreamTokenizer set up by setupStringTokenizer. Node.read fills one block
 * until a '[' header, and iniFile.read turns each header's dotted path into a block under a fresh
 * root, which replaces the old tree only when parsing ends. A stack of nodes marks the current
 * block: the enter and leave methods move it, and the getters, setters and relative lookups act on
 * its top. Writing walks the tree depth-first, putting a header with the full dotted name and type
 * before each block's variables, in a form read accepts again.
 */
package Braratia.DataBase;

import Braratia.BigMat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.StreamTokenizer;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;
import java.util.Vector;

public class iniFile {

	/**
	 * One block of the tree. The constructors that take a parent add the new node to that parent's
	 * children, so the node is in the tree as soon as it is built; the one-argument constructor
	 * makes a detached node such as the root.
	 */
	public static class Node {
		public Node parent =null;
		public String name=new String("");
		public String type=new String("");
		public Vector<Node> children = new Vector<Node>();
		/**
		 * A TreeMap, so write emits variables in ascending key order whatever the insertion order,
		 * and putting an existing key replaces its value.
		 */
		public Map<String,Object> variables = new TreeMap<String,Object>();
		public Node(String name, Node parent) {
			this.name=name;
			this.parent=parent;
			if(parent!=null) parent.addChild(this);
		}
		public Node(String name) {
			this.name=name;
		}
		public Node(String name, String type, Node parent) {
			this.name=name;
			this.type=type;
			this.parent=parent;
			if(parent!=null) parent.addChild(this);
		}
		/**
		 * Decided by name alone, so any node named "root", not only the top of the tree, gets no
		 * header when written and is left out of its children's full names.
		 */
		public boolean isRoot() { return name.equals("root"); }
		public String getName() { return name; }
		public String getType() { return type; }
		/**
		 * Builds the dotted path by recursing up through the parents and stopping below the root:
		 * for root, then a, then b, node b gets "a.b" and a gets "a"; the root itself has no
		 * parent and yields "root".
		 */
		public String getFullName() {
			String ret = new String("");
			if(parent!=null && !parent.isRoot()) {
				ret=ret.concat(parent.getFullName());
			}
			if(!ret.equals("")) ret=ret.concat(".");
			ret=ret.concat(getName());
			return ret;
		}
		/**
		 * Appends ":type" only when the type is non-empty, e.g. "a.b:cfg"; this is the header text
		 * that createBlock(String) splits apart again when reading.
		 */
		public String getFullNamePlusType() {
			String ret = getFullName();
			if(!getType().equals("")) {
				ret=ret.concat(":");
				ret=ret.concat(getType());
			}
			return ret;
		}
		protected void addChild(Node c) { children.add(c); }
		public Iterator<Node> iteratorOverChildren() { return children.iterator(); }
		public void addVariable(String varName,String varData) {
			variables.put(varName, varData);
		}
		public void addVariable(String varName,Object varData) {
			variables.put(varName, varData);
		}
		/**
		 * Yields the text "Not a string" when the value is absent, null or of another kind, so a
		 * caller that parses it as a number gets a NumberFormatException and getBoolean gets
		 * false.
		 */
		public String getVariableAsString(String varName) { 
			if(variables.get(varName) instanceof String)
				return (String)variables.get(varName);
			return "Not a string";
		}
		public Object getVariableAsObject(String varName) { return variables.get(varName); }
		public boolean containsVariable(String varName) {
			return variables.containsKey(varName);
		}
		/**
		 * Reads the variables of this block until the next block header ('[') or end of input.
		 */
		public void read(StreamTokenizer st) throws IOException {
			// A two-state machine: variableName holds a pending name, and readVariableData becomes
			// true after '=' so the next word, quoted string or number is that name's value. On
			// entry st.ttype is a token the caller has already fetched.
			boolean readVariableData=false;
			String variableName=null;
			// Set after the caller has fetched the first token, so blank lines before the first
			// token of the input are skipped as whitespace; from then on each line end resets the
			// state machine.
			st.eolIsSignificant(true);
			do {
				switch(st.ttype) {
				// A quoted string arrives with ttype '"' and its contents in sval, so it is
				// handled like a word; a word seen while no '=' is pending replaces any earlier
				// pending name.
				case StreamTokenizer.TT_WORD:
				case '\"':
					String token = st.sval;
					token.trim();
					if(readVariableData) {
						addVariable(variableName, st.sval);
						readVariableData=false;
						variableName=null;
					} else
						variableName = st.sval;
					st.nextToken();
					break;
				// Numbers are stored as text through Double.toString, so "x = 42" stores "42.0",
				// which isNumber later accepts and write puts out unquoted.
				case StreamTokenizer.TT_NUMBER:
					if(readVariableData && variableName!=null) {
						addVariable(variableName, Double.toString(st.nval));
						readVariableData=false;
						variableName=null;
						st.nextToken();
					} else
						throw new IniFileException(String.format(
						"Cannot use a number as a variable name in Line %d.", st.lineno()));
					break;
				// A line end drops any pending name or '=', so a name and its value must share a
				// line: "x =" with 5 on the next line throws the number-as-name exception.
				case '\n':
					readVariableData=false;
					variableName=null;
					st.nextToken();
					break;
				// '=' is accepted only after a name and before its value, so "= 5" and "x = = 5"
				// both throw.
				case '=':
					if(variableName==null || readVariableData)
						throw new IniFileException("No variable name found at line, "+st.lineno());
					readVariableData=true;
					st.nextToken();
					break;
				// A compound value "{Kind, ...}": the word after '{' chooses how the rest is
				// parsed, and the result goes under the pending name. An unknown kind stores null,
				// and so does "{}", which is the form write produces for a null value, so null
				// survives a round trip.
				case '{':
					st.nextToken();
					if(st.ttype==StreamTokenizer.TT_WORD) {
						if(st.sval.equals("Vector")) {
							// The first number, rounded, is the length, and then that many tokens
							// are consumed; a token that is not a number still uses up a slot and
							// leaves 0.0 there. For example, "{Vector,3,1,2,3}" yields {1.0, 2.0,
							// 3.0}, with the commas read as whitespace.
							st.nextToken();
							double[] tempVector = new double[(int)Math.round(st.nval)];
							for(int i=0; i< tempVector.length; i++) {
								if(st.nextToken()==StreamTokenizer.TT_NUMBER)
									tempVector[i]=st.nval;
							}
							addVariable(variableName, tempVector);
						} else if(st.sval.equals("Matrix")) {
							// BigMat.read takes over the same token stream; anything it leaves
							// before the '}' is skipped below.
							BigMat temp = new BigMat();
							temp.read(st);
							addVariable(variableName, temp);
						} else if(st.sval.equals("List")) {
							// Collects the sval of each token up to '}' or end of input, so quoted
							// items arrive without their quotes.
							Vector<String> list = new Vector<String>();
							st.nextToken();
							while(st.ttype!='}' && st.ttype!=StreamTokenizer.TT_EOF) {
								list.add(st.sval);
								st.nextToken();
							}
							addVariable(variableName,list);
						} else
							addVariable(variableName, (Object)null);
						
						// skip the rest of the compound value
						while(st.ttype!='}' && st.ttype!=StreamTokenizer.TT_EOF) {
							st.nextToken();
						}
					} else if(st.ttype=='}') {
						addVariable(variableName, (Object)null);
					}
					// The '}' stays as the current token and the default case steps past it on the
					// next pass. readVariableData is still set, so a further word on the same line
					// would replace the stored value; the line end then clears the state.
					break;
				// Returns with '[' still current so the caller can read the header that follows.
				case '[':
					return;
				// Other ordinary characters, such as a stray ']' or '}', are stepped over.
				default:
					st.nextToken();
				}
			} while(st.ttype!=StreamTokenizer.TT_EOF);
		}

		/**
		 * Serialises this block and, depth-first, every block below it, in the text form that read
		 * parses.
		 */
		public void write(StringBuffer ps) {
			if(ps==null) return;
			if(!isRoot()) {
				ps.append("["+getFullNamePlusType()+"]\n");
			}
			Set<String> variableNames = variables.keySet();
			for(String variableName : variableNames) {
				Object currentVar=variables.get(variableName);
				// A string that isNumber accepts, such as "42.0", is written bare. Anything else
				// is quoted, with '"' and '\' escaped by a backslash: a"b becomes "a\"b", which
				// the tokenizer's quote handling reads back as a"b. A negative number like "-1.0"
				// fails isNumber and is written quoted, so it reads back as the same string.
				if(currentVar instanceof String) {
					ps.append(variableName);
					ps.append("=");
					String data = (String) currentVar;
					if(!isNumber(data)) {
						data = data.replaceAll("[\"\\\\]", "\\\\$0");
						ps.append("\"");
						ps.append(data);
						ps.append("\"");
					} else
						ps.append(data);
					ps.append("\n");
				} else {
					ps.append(variableName);
					ps.append("= {");
					if(currentVar instanceof double[]) {
						ps.append("Vector,");
						double[] temp = (double[])currentVar;
						ps.append(temp.length);
						ps.append(",");
						for(int i=0; i< temp.length; i++) {
							// Locale.ROOT keeps '.' as the decimal separator whatever the default
							// locale, so the tokenizer can parse the numbers again; {1.5} is
							// written as "{Vector,1,1.500000 ,}".
							String formated=String.format(Locale.ROOT, "%f ,", temp[i]);
							ps.append(formated);
						}
					} else if(currentVar instanceof BigMat) {
						ps.append("Matrix,");
						BigMat temp = (BigMat)currentVar;
						temp.write(ps);
					} else if(currentVar instanceof Vector) {
						// Items are quoted so each one reads back as a single token, and the
						// commas between them act as whitespace when read.
						ps.append("List,");
						Vector<?> list = (Vector<?>)currentVar;
						for(int i=0; i<list.size(); i++) {
							String item = (String)list.elementAt(i);
							ps.append('"');
							ps.append(item);
							ps.append('"');
							if(i<list.size()-1) ps.append(',');
						}
					}
					ps.append("}\n");
				}
			}
			// Children follow all of this block's variables, because on reading every variable
			// after a header belongs to that header's block.
			for(Node child : children) {
				child.write(ps);
			}
		}

		/**
		 * Same format as the StringBuffer overload, printed directly; println ends the header with
		 * the platform line separator, while the other lines end in '\n'.
		 */
		public void write(PrintStream ps) {
			if(ps==null) return;
			if(!isRoot()) {
				ps.println("["+getFullNamePlusType()+"]");
			}
			Set<String> variableNames = variables.keySet();
			for(String variableName : variableNames) {
				Object currentVar=variables.get(variableName);
				if(currentVar instanceof String) {
					ps.print(variableName);
					ps.print("=");
					String data = (String) currentVar;
					if(!isNumber(data)) {
						data = data.replaceAll("[\"\\\\]", "\\\\$0");
						ps.print("\"");
						ps.print(data);
						ps.print("\"");
					} else
						ps.print(data);
					ps.print("\n");
				} else {
					ps.print(variableName);
					ps.print("= {");
					if(currentVar instanceof double[]) {
						ps.print("Vector,");
						double[] temp = (double[])currentVar;
						ps.print(temp.length);
						ps.print(",");
						for(int i=0; i< temp.length; i++) {
							ps.printf(Locale.ROOT, "%f ,", temp[i]);
						}
					} else if(currentVar instanceof BigMat) {
						ps.print("Matrix,");
						BigMat temp = (BigMat)currentVar;
						temp.write(ps);
					} else if(currentVar instanceof Vector) {
						ps.print("List,");
						Vector<?> list = (Vector<?>)currentVar;
						for(int i=0; i<list.size(); i++) {
							String item = (String)list.elementAt(i);
							ps.print('"');
							ps.print(item);
							ps.print('"');
							if(i<list.size()-1) ps.print(',');
						}
					}
					ps.print("}\n");
				}
			}
			for(Node child : children) {
				child.write(ps);
			}
		}
		
		
		/**
		 * Without a dot, this matches this node or a direct child by name. With a dot, the first
		 * segment stands for this node and is dropped without comparing it, and the children are
		 * searched for the rest; while more than one segment remains, only a child named by the
		 * next segment is searched. So "root.a.b" from the root finds b under a. Returns the first
		 * match, or null.
		 */
		public Node findBlock(String name) {
			int index = name.indexOf(".");
			if(index==-1) {
				if(name.equals(getName()))
					return this;
				for(Node child : children)
					if(child.name.contentEquals(name))
						return child;
			} else {
				String truncated = name.substring(index+1);
				int next = truncated.indexOf(".");
				for(Node child : children) {
					// With one segment left, next is -1 and every child is searched in order, each
					// together with its own children. So from the root, "root.a" returns a
					// grandchild x.a if child x comes before a direct child named a.
					if(next>-1 && !child.name.equals(truncated.substring(0,next))) continue;
					Node found = child.findBlock(truncated);
					if(found!=null) return found;
				}
			}
			return null;
		}
		
		/**
		 * Gathers this node and its matching descendants in pre-order, a node before its children
		 * and the children in insertion order. It returns null rather than an empty vector when
		 * nothing matches.
		 */
		public Vector<Node> findBlockByType(String type) {
			Vector<Node> chain = new Vector<Node>();
			if(children.size()==0) {
				if(getType().equals(type)) {
					chain.add(this);
					return chain;
				} else
					return null;
			}
			if(getType().equals(type))
				chain.add(this);
			for(Node child : children) {
				Vector<Node> temp = child.findBlockByType(type);
				if(temp!=null) chain.addAll(temp);
			}
			if(chain.size()>0) return chain;
			return null;
		}

		/**
		 * True if this node or any node below it has the type; an empty type matches every node
		 * created without one, the root included.
		 */
		public boolean hasBlockType(String type) {
			if(getType().equals(type)) {
				return true;
			}
			for(Node child : children) {
				if(child.hasBlockType(type)) {
					return true;
				}
			}
			return false;
		}
		
		/**
		 * Creates a block from a "name:type" specification.
		 */
		public Node createBlock(String name) {
			// Only the first two ':'-separated parts are used: "a.b:cfg" gives name "a.b" and type
			// "cfg", and "a" gives type "". A string of nothing but colons splits to an empty
			// array and yields null.
			String[] split = name.split(":");
			if (split.length < 1) return null;
			String objectName = split[0];
			String objectType;
			if (split.length >= 2)
				objectType = split[1]; else objectType = "";
			return createBlock(objectName,objectType);
		}

		/**
		 * Walks the dotted name one segment at a time. Each leading segment reuses an existing
		 * block, or an untyped new one if none is found, and the last segment always gets a new
		 * node, so a repeated header adds a second sibling of the same name. E.g. ("a.b", "cfg")
		 * on the root finds or makes a, then adds b:cfg under it.
		 */
		public Node createBlock(String name, String type) {
			int index = name.indexOf('.');
			if(index>-1) {
				String childName = name.substring(0,index);
				String grandChildName=name.substring(index+1);
				// findBlock without a dot also matches this node itself, so calling this on block
				// a with "a.b" puts b directly under a.
				Node childNode = findBlock(childName);
				if(childNode==null)
					childNode= new Node(childName,this);
				return childNode.createBlock(grandChildName,type);
			}
			Node newNode = new Node(name, type, this);
			return newNode;
		}

		/**
		 * Later calls override earlier ones, so ':', '.', '-' and '\' stay word characters and
		 * "a.b:cfg" reads as one word.
		 */
		public static void setupStringTokenizer(StreamTokenizer st) {
			st.whitespaceChars(',', ',');
			st.wordChars(':', ':');
			st.wordChars('#', '/');
			st.wordChars(':', '@');
			st.wordChars('\\', '\\');
			st.wordChars('{', '~');
			st.wordChars('E', 'E');
			// These follow the wordChars ranges because each one resets a character's flags: '='
			// lies in ':' to '@', and '{' and '}' lie in '{' to '~'.
			st.ordinaryChar('[');
			st.ordinaryChar(']');
			st.ordinaryChar('=');
			st.ordinaryChar('\"');
			st.ordinaryChar('{');
			st.ordinaryChar('}');
			// '"' ends up as the quote character, so quoted text comes back whole, with ttype '"'
			// and backslash escapes resolved.
			st.quoteChar('\"');
			// Repeated because wordChars('#','/') added the word flag to ','; whitespaceChars
			// replaces all of its flags, otherwise a comma right after a word would be taken into
			// that word.
			st.whitespaceChars(',', ',');
		}
	}

	protected Node root = new Node("root");
	/**
	 * The top is the current block for every relative operation. The constructors push root and
	 * leaveBlock pushes it back, so these methods never leave the stack empty.
	 */
	protected Stack<Node> blockStack = new Stack<Node>();

	public iniFile() {
		blockStack.add(root);
	}
	
	public iniFile(File f) throws FileNotFoundException {
		blockStack.add(root);
		read(f);
	}
	
	protected Node getCurrentBlock() { return blockStack.peek(); }
	/**
	 * Looks the name up relative to the current block and pushes the block only if it is found,
	 * yet returns true either way; hasBlock tells whether it exists. A leaveBlock after a failed
	 * enterBlock therefore pops the block that was current before it.
	 */
	public boolean enterBlock(String name) {
		Node currentBlock=getCurrentBlock();
		if(currentBlock==null) throw new IniFileException("Current Block is not valid.");
		Node nextBlock=currentBlock.findBlock(name);
		if(nextBlock!=null) blockStack.push(nextBlock);
		return (currentBlock!=null);
	}
	/**
	 * Prefixes "root." so the lookup starts at the top of the tree whatever the current block is;
	 * "a.b" looks for b under a child a of the root.
	 */
	public boolean enterBlockAbsolute(String name) {
		Node currentBlock=root;
		if(currentBlock==null) throw new IniFileException("Current Block is not valid.");
		Node nextBlock=currentBlock.findBlock("root."+name);
		if(nextBlock!=null) blockStack.push(nextBlock);
		return (currentBlock!=null);
	}
	/**
	 * Pops one level; if that empties the stack, root goes back on and the result is false. With
	 * the stack holding root then a, the first call returns true and a second call returns false.
	 */
	public boolean leaveBlock() {
		if(!blockStack.isEmpty()) {
			blockStack.pop();
			if(blockStack.isEmpty()) {
				blockStack.push(root);
				return false;
			}
			return true;
		}
		return false;
	}
	/**
	 * Pushes root on top of the existing stack, so a later leaveBlock returns to the block that
	 * was current; with reset true, that history is dropped first.
	 */
	public void enterRootBlock() { blockStack.push(root); }
	public void enterRootBlock(boolean reset) {
		if(reset) blockStack.clear();
		blockStack.push(root);
	}
	/**
	 * Creates the block from a "name:type" string, relative to the current block, without entering
	 * it; the result is false only when the string splits to nothing.
	 */
	protected boolean createBlock(String name) {
		Node currentBlock=getCurrentBlock();
		if(currentBlock==null) throw new IniFileException("Current Block is not valid.");
		Node newBlock=currentBlock.createBlock(name);
		return (newBlock!=null);
	}
	/**
	 * Always true, since Node.createBlock(name, type) always builds a node.
	 */
	public boolean createBlock(String name, String type) {
		Node currentBlock=getCurrentBlock();
		if(currentBlock==null) throw new IniFileException("Current Block is not valid.");
		Node newBlock=currentBlock.createBlock(name,type);
		return (newBlock!=null);
	}
	public String getBlockName() {
		Node currentBlock=getCurrentBlock();
		if(currentBlock==null) throw new IniFileException("Current Block is not valid.");
		return currentBlock.getFullName();
	}
	public String getBlockType() {
		Node currentBlock=getCurrentBlock();
		if(currentBlock==null) throw new IniFileException("Current Block is not valid.");
		return currentBlock.getType();
	}
	public boolean hasBlock(String name) {
		Node currentBlock=getCurrentBlock();
		if(currentBlock==null) throw new IniFileException("Current Block is not valid.");
		return (currentBlock.findBlock(name)!=null);
	}
	public boolean hasBlockAbsolute(String name) {
		Node currentBlock=root;
		if(currentBlock==null) throw new IniFileException("Current Block is not valid.");
		return (currentBlock.findBlock("root."+name)!=null);
	}
	public boolean hasType(String type) {
		Node currentBlock=getCurrentBlock();
		if(currentBlock==null) throw new IniFileException("Current Block is not valid.");
		return (currentBlock.hasBlockType(type));
	}
	public boolean hasTypeAbsolute(String type) {
		Node currentBlock=root;
		if(currentBlock==null) throw new IniFileException("Current Block is not valid.");
		return (currentBlock.hasBlockType(type));
	}
	
	public Vector<String> getBlocks() {
		Node currentBlock=getCurrentBlock();
		if(currentBlock==null) throw new IniFileException("Current Block is not valid.");
		Iterator<Node> blocks = currentBlock.iteratorOverChildren();
		Vector<String> ret = new Vector<String>();
		while(blocks.hasNext()) {
			Node block=blocks.next();
			ret.add(block.getName());
		}
		return ret;
	}
	/**
	 * Full dotted names of the current block, if its type matches, and of the matching blocks
	 * beneath it, in pre-order; an empty vector when none match.
	 */
	public Vector<String> getBlocksByType(String type) {
		Node currentBlock=getCurrentBlock();
		if(currentBlock==null) throw new IniFileException("Current Block is not valid.");
		Vector<Node> blocks = currentBlock.findBlockByType(type);
		if(blocks!=null) {
			Vector<String> ret = new Vector<String>(blocks.size(),1);
			for(Node block : blocks)
				ret.add(block.getFullName());
			return ret;
		}
		return new Vector<String>(0,1);
	}
	public boolean hasVariable(String key) {
		Node currentBlock=getCurrentBlock();
		if(currentBlock==null) throw new IniFileException("Current Block is not valid.");
		return currentBlock.containsVariable(key);
	}
	
	/**
	 * Parses through Double so that values read from a file, stored like "42.0", are accepted. The
	 * cast truncates toward zero: "2.9" gives 2 and "-2.9" gives -2.
	 */
	public int getInt(String key) {
		Node currentBlock=getCurrentBlock();
		if(currentBlock==null) throw new IniFileException("Current Block is not valid.");
		if(!currentBlock.containsVariable(key)) 
			throw new IniFileException("Current Block does not contain variable :"+key);
		return (int)Double.parseDouble(currentBlock.getVariableAsString(key));
	}
	
	/**
	 * Boolean.parseBoolean is true only for "true" in any letter case; every other text, "1" and
	 * "yes" included, gives false.
	 */
	public boolean getBoolean(String key) {
		Node currentBlock=getCurrentBlock();
		if(currentBlock==null) throw new IniFileException("Current Block is not valid.");
		if(!currentBlock.containsVariable(key)) 
			throw new IniFileException("Current Block does not contain variable :"+key);
		return Boolean.parseBoolean(currentBlock.getVariableAsString(key));
	}
	
	public double getDouble(String key) {
		Node currentBlock=getCurrentBlock();
		if(currentBlock==null) throw new IniFileException("Current Block is not valid.");
		if(!currentBlock.containsVariable(key)) 
			throw new IniFileException("Current Block does not contain variable :"+key);
		return Double.valueOf(currentBlock.getVariableAsString(key));
	}
	
	public String getString(String key) {
		Node currentBlock=getCurrentBlock();
		if(currentBlock==null) throw new IniFileException("Current Block is not valid.");
		if(!currentBlock.containsVariable(key)) 
			throw new IniFileException("Current Block does not contain variable :"+key);
		return currentBlock.getVariableAsString(key);
	}

	/**
	 * A missing key throws, while a key that holds another kind of value returns null.
	 */
	public BigMat getBigMat(String key) {
		Node currentBlock=getCurrentBlock();
		if(currentBlock==null) throw new IniFileException("Current Block is not valid.");
		if(!currentBlock.containsVariable(key)) 
			throw new IniFileException("Current Block does not contain variable :"+key);
		Object obj=currentBlock.getVariableAsObject(key);
		if(obj!=null && obj instanceof BigMat) {
			return (BigMat)obj;
		}
		return null;
	}

	/**
	 * Returns the stored array itself, so changes to it change the tree.
	 */
	public double[] getVector(String key) {
		Node currentBlock=getCurrentBlock();
		if(currentBlock==null) throw new IniFileException("Current Block is not valid.");
		if(!currentBlock.containsVariable(key)) 
			throw new IniFileException("Current Block does not contain variable :"+key);
		Object obj=currentBlock.getVariableAsObject(key);
		if(obj!=null && obj instanceof double[]) {
			return (double[])obj;
		}
		return null;
	}

	public Vector<String> getList(String key) {
		Node currentBlock=getCurrentBlock();
		if(currentBlock==null) throw new IniFileException("Current Block is not valid.");
		if(!currentBlock.containsVariable(key)) 
			throw new IniFileException("Current Block does not contain variable :"+key);
		Object obj=currentBlock.getVariableAsObject(key);
		if(obj!=null && obj instanceof Vector) {
			return (Vector<String>)obj;
		}
		return null;
	}


	/**
	 * The fallback applies only when the key is absent; a present value is parsed as in
	 * getInt(String).
	 */
	public int getInt(String key,int fallback) {
		Node currentBlock=getCurrentBlock();
		if(currentBlock==null) throw new IniFileException("Current Block is not valid.");
		if(!currentBlock.containsVariable(key)) 
			return fallback;
		return (int)Double.parseDouble(currentBlock.getVariableAsString(key));
	}
	
	public boolean getBoolean(String key, boolean fallback) {
		Node currentBlock=getCurrentBlock();
		if(currentBlock==null) throw new IniFileException("Current Block is not valid.");
		if(!currentBlock.containsVariable(key)) 
			return fallback;
		return Boolean.parseBoolean(currentBlock.getVariableAsString(key));
	}
	
	public double getDouble(String key, double fallback) {
		Node currentBlock=getCurrentBlock();
		if(currentBlock==null) throw new IniFileException("Current Block is not valid.");
		if(!currentBlock.containsVariable(key)) 
			return fallback;
		return Double.valueOf(currentBlock.getVariableAsString(key));
	}
	
	public String getString(String key, String fallback) {
		Node currentBlock=getCurrentBlock();
		if(currentBlock==null) throw new IniFileException("Current Block is not valid.");
		if(!currentBlock.containsVariable(key)) 
			return fallback;
		return currentBlock.getVariableAsString(key);
	}

	public BigMat getBigMat(String key, BigMat fallback) {
		Node currentBlock=getCurrentBlock();
		if(currentBlock==null) throw new IniFileException("Current Block is not valid.");
		if(!currentBlock.containsVariable(key)) 
			return fallback;
		Object obj=currentBlock.getVariableAsObject(key);
		if(obj!=null && obj instanceof BigMat) {
			return (BigMat)obj;
		}
		return null;
	}

	public double[] getVector(String key, double[] fallback) {
		Node currentBlock=getCurrentBlock();
		if(currentBlock==null) throw new IniFileException("Current Block is not valid.");
		if(!currentBlock.containsVariable(key)) 
			return fallback;
		Object obj=currentBlock.getVariableAsObject(key);
		if(obj!=null && obj instanceof double[]) {
			return (double[])obj;
		}
		return null;
	}

	/**
	 * Unlike the getBigMat and getVector overloads with a fallback, this one also returns the
	 * fallback when the key holds another kind of value.
	 */
	public Vector<String> getList(String key, Vector<String> fallback) {
		Node currentBlock=getCurrentBlock();
		if(currentBlock==null) throw new IniFileException("Current Block is not valid.");
		if(!currentBlock.containsVariable(key)) 
			return fallback;
		Object obj=currentBlock.getVariableAsObject(key);
		if(obj!=null && obj instanceof Vector) {
			return (Vector<String>)obj;
		}
		return fallback;
	}

	/**
	 * Numbers and booleans are stored as text: set("n", 5) stores "5" and set("x", 0.5) stores
	 * "0.5", which the getters parse back.
	 */
	public void set(String key, int value) {
		Node currentBlock=getCurrentBlock();
		if(currentBlock==null) throw new IniFileException("Current Block is not valid.");
		currentBlock.addVariable(key,Integer.toString(value));
	}
	
	public void set(String key, double value) {
		Node currentBlock=getCurrentBlock();
		if(currentBlock==null) throw new IniFileException("Current Block is not valid.");
		currentBlock.addVariable(key,Double.toString(value));
	}

	public void set(String key, boolean value) {
		Node currentBlock=getCurrentBlock();
		if(currentBlock==null) throw new IniFileException("Current Block is not valid.");
		currentBlock.addVariable(key,Boolean.toString(value));
	}

	/**
	 * Stores the array reference, so the tree and the caller share the array.
	 */
	public void set(String key, double[] value) {
		Node currentBlock=getCurrentBlock();
		if(currentBlock==null) throw new IniFileException("Current Block is not valid.");
		currentBlock.addVariable(key, value);
	}

	public void set(String key, BigMat value) {
		Node currentBlock=getCurrentBlock();
		if(currentBlock==null) throw new IniFileException("Current Block is not valid.");
		currentBlock.addVariable(key, value);
	}

	public void set(String key, Vector<String> value) {
		Node currentBlock=getCurrentBlock();
		if(currentBlock==null) throw new IniFileException("Current Block is not valid.");
		currentBlock.addVariable(key, value);
	}

	/**
	 * Stored as given. write quotes it unless isNumber accepts it, so set("v", "7") is written
	 * bare and reads back as "7.0".
	 */
	public void set(String key, String value) {
		Node currentBlock=getCurrentBlock();
		if(currentBlock==null) throw new IniFileException("Current Block is not valid.");
		currentBlock.addVariable(key,value);
	}

	/**
	 * Unchecked, so parse and lookup errors propagate without throws clauses.
	 */
	public static class IniFileException extends RuntimeException {
		public IniFileException(String ex) {
			super(ex);
		}
	}
	
	/**
	 * Decodes with the platform default charset and closes the reader whether or not parsing
	 * succeeds.
	 */
	public boolean read(File f) throws FileNotFoundException {
		FileInputStream fis = new FileInputStream(f);
		BufferedReader r = new BufferedReader(new InputStreamReader(fis));

		try {
			return read(r);
		} finally {
			try { r.close(); } catch (IOException e) { }
		}
	}
	
	/**
	 * Each pass fetches one token and lets the current block's read consume variables until a '['
	 * or end of input. The word after '[' is then an absolute path created from the new root, so
	 * "[a.b:cfg]" adds b:cfg under a whichever block came before. Variables before the first
	 * header go into the root.
	 */
	public boolean read(BufferedReader r) {
		Node newRoot = new Node("root");
		Node newBlock = newRoot;
		
		StreamTokenizer st = new StreamTokenizer(r);
		// setupStringTokenizer is static; calling it through the node just applies it to st.
		newBlock.setupStringTokenizer(st);
		
		try {
			while(st.nextToken()!=StreamTokenizer.TT_EOF) {
				newBlock.read(st);
				// a block header "[name:type]" starts a new block
				if(st.ttype=='[') {
					// If a header does not start with a word, it is ignored and the following
					// variables keep going to the previous block.
					if(st.nextToken()==StreamTokenizer.TT_WORD) {
						String token=st.sval;
						newBlock = newRoot.createBlock(token);
						// Moves onto the ']', which the loop's own nextToken then steps past
						// before the block's variables are read.
						st.nextToken();
					}
				}
			}
		} catch (IOException e) {
			return false;
		}
		// The new tree replaces the old one only after parsing ends. An IniFileException thrown
		// while parsing leaves the previous contents in place; an IOException ends parsing early,
		// leaves them in place too and returns false.
		root=newRoot;
		// The stack is reset so that it holds only the new root.
		blockStack.clear();
		blockStack.push(root);
		return true;
	}

	/**
	 * Builds the whole text before printing it. Once the file opens the result is true, because
	 * PrintStream records write errors for checkError instead of throwing them.
	 */
	public boolean write(File f) throws FileNotFoundException {
		PrintStream ps = new PrintStream(f);
		StringBuffer contents = new StringBuffer();
		write(contents);
		ps.print(contents);
		ps.flush();
		ps.close();
		return true;
	}
	
	/**
	 * The root's variables come out without a header, followed by every block.
	 */
	public boolean write (PrintStream ps) {
		if (root != null)
			root.write(ps);
		return true;
	}

	public boolean write (StringBuffer str) {
		if (root != null)
			root.write(str);
		return true;
	}

	/**
	 * Turns a "[path]" line into a node: the first '[' and the first ']' are removed, the text
	 * after the last dot becomes the name, and the rest is looked up from the root as the parent,
	 * with root used when it is not found. No ':' split is done here, so a type stays part of the
	 * name.
	 */
	protected Node addBlock(String line) {
		line = line.replaceFirst("\\[", "");
		line = line.replaceFirst("]", "");
		int index = line.lastIndexOf(".");
		if(index>-1) {
			String parentName = line.substring(0,index);
			String thisName=line.substring(index+1);
			// findBlock treats the first segment as the root without comparing it, so for
			// "[a.b.c]" the lookup of "a.b" finds the first b among root's children or inside
			// them, not necessarily one under a.
			Node parent = root.findBlock(parentName);
 			if(parent==null) parent=root;
			return new Node(thisName,parent);
		} else 
			return new Node(line,root);
	}
	
	/**
	 * varName is the text before the first '=', and data is what remains after the leading name
	 * and '='. For example, "speed = 3" gives "speed" and " 3", and Double.parseDouble ignores
	 * that leading space in getDouble.
	 */
	protected void addVariable(String line,BufferedReader r, Node currentBlock) {
		String data=line.replaceFirst("^[\\s]*[\\w\\d_]+[\\s]*=(\\sw*[\"\\[])?", "");
		String varName=line.replaceFirst("\\s*=.*","");
		currentBlock.addVariable(varName, data);
	}
	
	/**
	 * Accepts only unsigned decimal digits with an optional fraction: "3" and "42.0" pass, while
	 * "-1.0", "1.0E10", ".5" and "" do not.
	 */
	public static boolean isNumber(String in) {
		return in.matches("\\d+(\\.\\d+)?");
	}
}
