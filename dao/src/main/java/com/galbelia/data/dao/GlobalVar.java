/*
 * Holds one process-wide SparkSession, which is null until some code assigns it.
 */
package com.galbelia.data.dao;

import org.apache.spark.sql.SparkSession;

public class GlobalVar {

	public static SparkSession spark = null;

}
