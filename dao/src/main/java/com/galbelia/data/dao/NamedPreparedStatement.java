/*
 * Wraps a JDBC PreparedStatement so SQL can use :name parameters instead of positional question
 * marks. The constructor rewrites the query, turning each known name into ? (or a comma-separated
 * run of ? for a multi-valued parameter). It also records which 1-based positions belong to each
 * name. The typed setters look a name up and bind the value at every recorded position. Values in
 * the constructor's map only decide the placeholder shape and are not bound, so the caller binds
 * them with the setters before executing.
 */
package com.galbelia.data.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NamedPreparedStatement implements AutoCloseable
{

    PreparedStatement statement;
    /**
     * Maps each parameter name, or name plus value index for expanded lists, to the list of JDBC
     * positions where it occurs.
     */
    private final Map indexMap;
    private List<String> fields=new ArrayList<>();

    public NamedPreparedStatement(Connection connection, String query,  Map<String, Object> params) throws SQLException
    {

        indexMap = new HashMap();
        int index = 1;
        // Finds a colon followed by word characters and rejects a match whose colon directly
        // follows a single quote. Names absent from params are left in the query as written.
        Pattern findParametersPattern = Pattern.compile("(?<!')(:[\\w]*)(?!')");
        // The matcher scans the original text while query is rewritten, so every occurrence is
        // visited in order and gets the next position. This holds even after an earlier replaceAll
        // has already turned that occurrence into ?, which keeps positions aligned with the ?
        // marks. For example, "a = :x OR b = :x" maps x to positions 1 and 2.
        Matcher matcher = findParametersPattern.matcher(query);
        while (matcher.find())
        {
            String s = matcher.group().substring(1);
            if(params.containsKey(s)) {
	            List l=new ArrayList<>();
	            if(params.get(s) instanceof ArrayList)
	               {
	            	   // An ArrayList is used directly; null becomes a single null value; any
	            	   // other collection gives its values, and any other value is one value.
	            	   l=(ArrayList<?>) params.get(s);
	               }
	            else if(params.get(s)==null)
	               { l.add(null);
	              }else if (params.get(s) instanceof Collection) { l.addAll((Collection<?>) params.get(s));
	              }else    { l.add(params.get(s)); }
	                // Lists with zero or one element take the single-placeholder path under the
	                // bare name, so only lists of two or more are bound through setArray. For
	                // example, :ids with three values followed by :y gives ?,?,? with ids0, ids1
	                // and ids2 at positions 1 to 3, and y at 4.
	                int size=l.size();
		            // a multi-valued parameter becomes one placeholder per value, named name0, name1, ...
		            if (size > 1) {
		            	StringBuffer sb=new StringBuffer();
		                for (int g = 0; g < l.size(); g++) {
		                	 List indexList = (List) indexMap.get(s+g);
			                    if (indexList == null) {
			                        indexList = new LinkedList();
			                        indexMap.put(s+g, indexList);
			                    }
		                	fields.add(s+g);
							if (g < l.size() - 1) {
								sb.append("?,");
								indexList.add(Integer.valueOf(index));
								index++;								
							} else{
								sb.append("?");
								indexList.add(Integer.valueOf(index));
								index++;
							}
							fields.add(s+g);
		                }
		                // The replacement is case-sensitive and replaces every occurrence of the
		                // whole name, so replacing :id leaves :idx and :ID as they are.
		                query= query.replaceAll(":" + s + "(?!\\w)", sb.toString());
		            }
					else {
						 List indexList = (List) indexMap.get(s);
		                    if (indexList == null) {
		                        indexList = new LinkedList();
		                        indexMap.put(s, indexList);
		                    }
		                    fields.add(s);
							 query= query.replaceAll(":" + s + "(?!\\w)","?");
		                    indexList.add(Integer.valueOf(index));
		                    index++;
					}                
            }           
        }
        // Only the rewritten query is prepared. Names that were never in params have no positions,
        // so getIndexes rejects them later.
        statement=connection.prepareStatement(query);
    }

    /**
     * Unknown names throw IllegalArgumentException rather than being silently ignored.
     */
    private List getIndexes(String name)
    {
        List indexes = (List) indexMap.get(name);
        if (indexes == null)
        {
            throw new IllegalArgumentException( "Parameter not found: " + name );
        }
        return indexes;
    }
    
    /**
     * Binds the same value at every position recorded for the name, so a name used twice in the
     * query needs only one call.
     */
    public void setObject( String name, Object value) throws SQLException
    {
        List indexes = getIndexes(name);
        for (int i = 0; i < indexes.size(); i++)
        {
            statement.setObject( (Integer) indexes.get(i), value );
        }
    }

    /**
     * Binds objects.get(k) to every position of parameter+k. The list must not be longer than the
     * one given at construction, or the lookup of the extra name throws.
     */
    public void setArray(String parameter, List objects) throws SQLException{
        for(int position =0; position < objects.size(); position++){
            List indexes = getIndexes(parameter+position);
            for (Object i : indexes)
            {
                statement.setObject((Integer)i, objects.get(position));
            }

        }
    }

    public void setString( String name, String value) throws SQLException
    {
        List indexes = getIndexes(name);
        for (int i = 0; i < indexes.size(); i++)
        {
            statement.setString( (Integer) indexes.get(i), value );
        }
    }

    /**
     * The value argument is ignored; each position is set to SQL NULL using Types.NULL.
     */
    public void setNull( String name, String value) throws SQLException
    {
        List indexes = getIndexes(name);
        for (int i = 0; i < indexes.size(); i++)
        {
            statement.setNull( (Integer) indexes.get(i), Types.NULL );
        }
    }
    
    public void setInt( String name, int value) throws SQLException
    {
        List indexes = getIndexes(name);
        for (int i = 0; i < indexes.size(); i++)
        {
            statement.setInt( (Integer) indexes.get(i), value );
        }
    }
    
 public void setLong( String name, long value) throws SQLException
 {
     List indexes = getIndexes(name);
     for (int i = 0; i < indexes.size(); i++)
     {
         statement.setLong( (Integer) indexes.get(i), value );
     }
 }
 
 public void setTimestamp( String name, Timestamp value) throws SQLException
 {
     List indexes = getIndexes(name);
     for (int i = 0; i < indexes.size(); i++)
     {
         statement.setTimestamp( (Integer) indexes.get(i), value );
     }
 }
    
    public PreparedStatement getStatement()
    {
        return statement;
    }

    public boolean execute() throws SQLException
    {
        return statement.execute();
    }

    public ResultSet executeQuery() throws SQLException
    {
        return statement.executeQuery();
    }

    public int executeUpdate() throws SQLException
    {
        return statement.executeUpdate();
    }

    public void setQueryTimeout(int seconds) throws SQLException
    {
        statement.setQueryTimeout(seconds);
    }

    /**
     * Closes only the wrapped statement; the connection passed to the constructor is left to its
     * owner.
     */
    public void close() throws SQLException
    {
        statement.close();
    }

    public void clearParameters() throws SQLException
    {
        statement.clearParameters();
    }

    /**
     * Uses the row limit as the fetch size too, so the driver is asked for at most that many rows
     * per round trip.
     */
    public void setMaxRows(int rows) throws SQLException
    {
        statement.setMaxRows(rows);
        statement.setFetchSize(rows);
    }

    public void addBatch() throws SQLException
    {
        statement.addBatch();
    }

    public int[] executeBatch() throws SQLException
    {
        return statement.executeBatch();
    }

}
