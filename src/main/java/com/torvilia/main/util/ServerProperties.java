/*
 * Holds shared constants used for logging: the working directory, key names, a config file name,
 * and logger names stamped with the class-load time, plus an enum that maps log field constants to
 * their lowercase names and back.
 */
package com.torvilia.main.util;

/**
 * Class containing properties.
 */
public class ServerProperties
{
	protected static final String USER_HOME_LOCATION = System.getProperty( "user.dir" );
	protected static final String FSLASH = "/";
	protected static final String PROJECT_ID_KEY = "CATALYST_PROJECT_ID";
	protected static final String RESOURCE_ID_KEY = "CATALYST_RESOURCE_ID";
	protected static final String UNDERSCORE = "_";
	/**
	 * Set once when the class initialises, so both logger names share the same millisecond stamp.
	 */
	protected static final String SYSTEM_LOGGER_NAME = Long.toString( System.currentTimeMillis() );
	protected static final String USER_LOGGER_NAME = "User_" + SYSTEM_LOGGER_NAME;
	protected static final String CONFIG_FILE_NAME = "catalyst-config.json";

	/**
	 * Enum holding log fields.
	 */
	protected enum APPLICATION_LOG_FIELDS
	{
		REQUEST_ID( "req_id" ),
		ZUID( "zuid" ),
		ZAID( "zaid" ),
		ZAAID( "zaaid" ),
		LEVEL( "level" ),
		THREAD_ID( "thread_id" ),
		FILE_NAME( "file_name" ),
		MESSAGE( "message" ),
		METHOD( "method" ),
		BUILD_LABEL( "build_label" ),
		CATALYST_RESOURCE_ID( "catalyst_resource_id" ),
		COP_RESOURCE_ID( "cop_resource_id" ),
		ZL_TIMESTAMP( "_zl_timestamp" ),
		REQUEST_UUID( "request_uuid" );

		String fieldName;

		APPLICATION_LOG_FIELDS( String fieldName )
		{
			this.fieldName = fieldName;
		}

		protected String getFieldName()
		{
			return this.fieldName;
		}

		/**
		 * Scans every constant with a case-sensitive exact match, so "level" gives LEVEL, while
		 * "LEVEL", an unknown name or null gives null instead of throwing.
		 */
		protected static APPLICATION_LOG_FIELDS getEnumByFieldName( String fieldName )
		{
			for ( APPLICATION_LOG_FIELDS fieldEnum : APPLICATION_LOG_FIELDS.values() )
			{
				if ( fieldEnum.getFieldName().equals( fieldName ) )
				{
					return fieldEnum;
				}
			}
			return null;
		}
	}
}
