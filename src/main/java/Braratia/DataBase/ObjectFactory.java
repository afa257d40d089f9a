package Braratia.DataBase;

import java.util.Vector;

/**
 * A very basic class that builds the object it is given. This is made without
 * the use of templates in mind (or the use of the Class.forName(...) method).
 *
 * It works with a vector of strings that describe an object type. Functions are
 * then passed an identifier for a particular object (usually in the form of a file
 * extension or other simple string alias; for a more fine control the file
 * extension needs to listened against a specialised version of DefaultFactoryMeme?).
 * Because the actual class construction method needs to be quite fine we cannot get
 * away from the need to create factories for each overloaded class (this is hand
 * maintained code).
 *
 * There are two standard use: finding the first fitting class or finding all classes
 * that can handle the type (the methods do this). Due to the use of factories,
 * if there are several possible factories care must be taken that the class
 * instantiated will handle the object as expected.
 *
 * The class is designed to handle files where the extension is the only clue.
 *
 */
public class ObjectFactory {


	/**
	 * Add a new factory method to the list of current types.
	 * @param newType new factory to add
	 * @return always true
	 * @todo add support for highest priority type
	 * @todo allow for removal of specific objects given their type
	 */
	public static boolean addObjectType(FactoryMeme newType)
	{
		// A meme equal to one already registered is skipped, so registering twice keeps one entry
		// in its first place.
		if(!hasObjectType(newType))
		{
			objectTypes.add(newType);
		}
		return true;
	}

	/**
	 * Checks to see if the type already exists against the default comparison.
	 * @param type factory to check for
	 * @return true if a factory of this type is in the list
	 */
	public static boolean hasObjectType(FactoryMeme type)
	{
		// Uses equals, which for DefaultFactoryMeme requires both the class and the name to match.
		return objectTypes.contains(type);
	}

	/**
	 * Instantiate an object that fits the given type string. If multiple
	 * classes fit it may not be the one you want. If a certain result is
	 * required then call directly.
	 * @param typeInfo string describing the object to be created
	 * @return object build from the class associated with the type or null
	 * @todo make this work for subclasses of the given string
	 * @note because this uses Class<?>.newInstance the returned object should be cast to the correct type.
	 * @throws InstantiationException if the class is not instantiable or cannot be found
	 * @throws IllegalAccessException if the class is not accessible (private)
	 */
	public static Object instantiate(String typeInfo) throws InstantiationException, IllegalAccessException
	{
			// Only exact matches are considered here.
			Class c = findFirstClassThatHandles(typeInfo, true);
			if(c != null)
			{
				return c.newInstance();
			}
			else
			{
				return null;
			}
	}

	/**
	 * Check all the current factory methods and return the first that handles
	 * the given type typeInfo, as decided by its canHandleStream method.
	 * @param typeInfo type information passed to objects to check
	 * @return first factory that handles the type or null if none found
	 */
	public static FactoryMeme findFirstFactoryMemeThatHandles(String typeInfo, boolean fully)
	{
		// The scan follows registration order, so the first registered match wins.
		for(FactoryMeme meme : objectTypes)
		{
			if(meme.canHandleStream(typeInfo, fully))
			{
				return meme;
			}
		}
		return null;
	}

	public static Vector<FactoryMeme> findHandlers(String typeInfo, boolean fully)
	{
		// Returns an empty vector, never null, when nothing matches.
		Vector<FactoryMeme> found = new Vector<ObjectFactory.FactoryMeme>();
		for(FactoryMeme meme : objectTypes)
		{
			if(meme.canHandleStream(typeInfo, fully))
			{
				found.add(meme);
			}
		}
		return found;
	}

	public static Class findFirstClassThatHandles(String typeInfo, boolean fully)
	{
		FactoryMeme meme = findFirstFactoryMemeThatHandles(typeInfo, fully);
		if(meme != null)
		{
			return meme.getObjectClass();
		}
		return null;
	}

	/**
	 * Check all the current facotries and return all that extend the
	 * named class
	 * @param c the class to check for extension
	 * @return a collection of classes that are assignable to c
	 */
	public static Vector<FactoryMeme> findClassesThatExtend(Class c)
	{
		Vector<FactoryMeme> found = new Vector<FactoryMeme>();
		for(FactoryMeme meme : objectTypes)
		{
			Class cTemp = meme.getObjectClass();
			// c itself and any subclass or implementation of c count as a match.
			if(c.isAssignableFrom(cTemp))
			{
				found.add(meme);
			}
		}
		return found;
	}


	/**
	 * This is the base class that all specific Factory classes should extend.
	 * The defaults abstract realisation is for use with normal file extentions.
	 * For others please override this class.
	 */
	public static abstract class FactoryMeme
	{
		/**
		 * Basic constructor for all FactoryMemes (this does not register the factory)
		 * @param describes class this FactoryMeme creates (null is not allowed).
		 */
		public FactoryMeme(Class describes)
		{
			// equals and getObjectClass rely on this, so it must not be null.
			c = describes;
		}

		/**
		 * Complex decision function for finding out if this class fits the type
		 * specified by typeDescription.
		 * @param typeDescription the string describing a type. This can be say a filename or an xml style string
		 * @param fullyQualified if true then the match should only return a full match, if false then return any match (e.g. fragment)
		 * @return true if this Meme can handle the stream of the given type
		 */
		public abstract boolean canHandleStream(String typeDescription, boolean fullyQualified);

		/**
		 * Grab the class from this factory meme. Default returns type set
		 * in the constructor.
		 * @return the Class object used to create an instance of the given filename
		 */
		public Class getObjectClass()
		{
			return c;
		}

		/**
		 * Simple equals based on comparison to the embedded class type.
		 * @param rhs the right hand side of the comparison
		 * @return true if the two FactoryMemes point to the same Class object
		 */
		@Override
		public boolean equals(Object rhs)
		{
			if(rhs instanceof FactoryMeme)
			{
				// Only the class is compared here; DefaultFactoryMeme adds the name on top.
				return c.equals(((FactoryMeme)rhs).getObjectClass());
			}
			else
			{
				return false;
			}
		}

		/**
		 * Simple hash code based on the embedded class
		 * @return int hash code for the FactoryMeme
		 */
		@Override
		public int hashCode()
		{
			// The hash uses only the class, which stays consistent with the name-aware equals
			// because equal memes always share a class.
			int hash = 5;
			hash = 71 * hash + (this.c != null ? this.c.hashCode() : 0);
			return hash;
		}
		/** Pointer to the type of class this object creates**/
		private Class c = null;
	}


	/**
	 * This FactoryMeme sets up a basic equals that checks equality between the classes used
	 * and the name. Because of the need for a default this is very simple and works only
	 * for classes.
	 */
	public static class DefaultFactoryMeme extends FactoryMeme
	{

		@Override
		public boolean canHandleStream(String alias, boolean fully)
		{
			// fully is not consulted; a match needs the exact name, case included, e.g. .JPG does
			// not match .jpg.
			return alias.contentEquals(getTypeName());
		}


		/**
		 * Constructing a meme registers it, so creating one is enough to make it findable by the
		 * factories.
		 */
		public DefaultFactoryMeme(Class c, String name)
		{
			super(c);
			this.name = name;
			if(!ObjectFactory.hasObjectType(this))
			{
				ObjectFactory.addObjectType(this);
			}
		}

		public String getTypeName()
		{
			return name;
		}

		/**
		 * Factory specific equals, override as needed
		 * Simple equals based on comparison to the embedded class type and the name.
		 * @param rhs the right hand side of the comparison
		 * @return true if the the class and the name matches
		 */
		@Override
		public boolean equals(Object rhs)
		{
			if(!super.equals(rhs))
			{
				return false;
			}
			if(rhs instanceof DefaultFactoryMeme)
			{
				DefaultFactoryMeme dfm = (DefaultFactoryMeme)rhs;

				String rhsTypename = dfm.getTypeName();

				// Two null names count as equal, but one null and one non-null do not.
				if (rhsTypename != null && name != null)
				{
					return name.contentEquals(dfm.getTypeName());
				}
				else
				{
					return (rhsTypename == null) && (name == null);
				}

			}
			else
			{
				return false;
			}
		}

		private String name;
	}

	/**
	 * A exception class from which all others will be derived
	 */
	protected static class ObjectFactoryException extends RuntimeException
	{
		public ObjectFactoryException(String ex)
		{
			super(ex);
		}
	}

	protected static class NoHandlerFoundException extends ObjectFactoryException
	{
		public NoHandlerFoundException(String ex)
		{
			super(ex);
		}
	}



	/**
	 * A single registry shared by every factory subclass, kept in registration order.
	 */
	private static Vector<FactoryMeme> objectTypes = new Vector<FactoryMeme>();
}
