/*
 * Runs as a named DSpace user with authorization checks turned off, makes sure a "europeana"
 * metadata schema and its fields exist, and then rewrites the Europeana fields on every item. main
 * calls the steps in a fixed order: createContext sets the shared static context, then
 * createMetadataSchema, then fillMetadata, and finally finalizeContext completes the context.
 * fillMetadata first builds collectionTypeMapping from the configuration. For each item it then
 * clears the old values, writes provider, type, isShownAt and isShownBy, and updates the item,
 * with one commit after the loop.
 */
package gr.sollevio.repositories.utils;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.dspace.authorize.AuthorizeException;
import org.dspace.content.Collection;
import org.dspace.content.DCValue;
import org.dspace.content.Item;
import org.dspace.content.ItemIterator;
import org.dspace.content.MetadataField;
import org.dspace.content.MetadataSchema;
import org.dspace.content.NonUniqueMetadataException;
import org.dspace.core.ConfigurationManager;
import org.dspace.core.Context;
import org.dspace.eperson.EPerson;

/**
 * 
 * This Java class reads all items from DSpace and transfers metadata
 * from source to the Europeana Metadata 
 * 
 *   $> SetEuropeanaMetadata <user>
 * 
 *   user: The e-mail of the DSpace user to run as
 */
public class SetEuropeanaMetadata {

	/**
	 * Shared by every method and set only by createContext, so createContext must run before any
	 * other step.
	 */
	static Context context = null;
	
	String metadataSchemaName = "europeana";
	
	/**
	 * Maps a collection handle to a type string; readCollectionTypeFromConfiguration gives every
	 * collection found an entry.
	 */
	HashMap<String, String > collectionTypeMapping = new HashMap<String, String>();
	
	/**
	 * E-mail taken from the single command-line argument and used to look up the EPerson.
	 */
	static String user = "";
	
	//////////////////////////////////////////
	/// Main method
	/////////////////////////////////////////
	public static void main(String[] argv) throws Exception {

		// With any other argument count the tool only prints the usage message and changes
		// nothing.
		if (argv.length == 1) {
						
			user = argv[0].trim() ;
			System.out.println("Creating Context... for user");
			SetEuropeanaMetadata.createContext();
			
			SetEuropeanaMetadata europeana = new SetEuropeanaMetadata();
			
			System.out.println("Creating metadata schema for Europeana");
			europeana.createMetadataSchema();
						
			System.out.println("Filling items with Europeana Metadata");
			europeana.fillMetadata();
			
			System.out.println("Finalizing context...");
			SetEuropeanaMetadata.finalizeContext();
		}
		else {
			System.out.println("Error... invalid number of arguments... Give the user email!");
		}
	}
				
	/**
	 * Method to create DSpace context
	 */	
	private static void createContext() throws Exception{
		
		context = new Context();
		EPerson myEPerson = EPerson.findByEmail(context, user);
		// The process exits with status -1 when no EPerson matches the e-mail, so no context is
		// ever completed.
		if (myEPerson == null) {
			System.out.println("User cannot be found.... Exiting");
			System.exit(-1);
		}
			
		// assign current user
		context.setCurrentUser(myEPerson);
		// Updates then proceed whatever rights the chosen user actually holds.
		context.setIgnoreAuthorization(true);
	}
	
	/**
	 * Method to finalize changes in DSpace context
	 */	
	private static void finalizeContext() throws Exception {
		context.complete();
	}
	
	/**
	 * Method to create Metadata Fields needed by Europeana
	 */
	private void createMetadataSchema() throws SQLException {

		try {
			MetadataSchema schema = MetadataSchema.find(context, metadataSchemaName);
			
			// Only the schema's existence is checked, so an existing schema with some fields
			// absent is left as it is.
			if (schema != null) {
				System.out.println("Schema seems to exist... returning!!");
				return;
			}
			
			System.out.print("\tSchema does not exist... Creating a new one... ");
			
			// The first argument is the namespace URI and the second is the short name used by
			// every later lookup.
			schema = new MetadataSchema("http://www.europeana.eu/schemas/ese/", metadataSchemaName);
			schema.create(context);
			System.out.println("OK!");

			// Each field has only an element, with no qualifier, so items address it as
			// europeana.<element>.
			MetadataField field = new MetadataField();
			field.setSchemaID(schema.getSchemaID());
			field.setElement("country");
			field.setScopeNote("The country of the provider");
			field.create(context);
			
			field = new MetadataField();
			field.setSchemaID(schema.getSchemaID());
			field.setElement("hasObject");
			field.setScopeNote("True: if it has a thumbnail, False otherwise");
			field.create(context);
			
			field = new MetadataField();
			field.setSchemaID(schema.getSchemaID());
			field.setElement("isShownAt");
			field.setScopeNote("Item handle in case of a page that contains the item");
			field.create(context);

			field = new MetadataField();
			field.setSchemaID(schema.getSchemaID());
			field.setElement("isShownBy");
			field.setScopeNote("Item handle");
			field.create(context);
			
			field = new MetadataField();
			field.setSchemaID(schema.getSchemaID());
			field.setElement("language");
			field.create(context);
			
			field = new MetadataField();
			field.setSchemaID(schema.getSchemaID());
			field.setElement("object");
			field.create(context);
			
			field = new MetadataField();
			field.setSchemaID(schema.getSchemaID());
			field.setElement("provider");
			field.setScopeNote("The provider of the  data (required field)");
			field.create(context);
			
			field = new MetadataField();
			field.setSchemaID(schema.getSchemaID());
			field.setElement("type");
			field.setScopeNote("Medatata type: TEXT,IMAGE,SOUND,VIDEO (required field)");
			field.create(context);
			
			field = new MetadataField();
			field.setSchemaID(schema.getSchemaID());
			field.setElement("unstored");
			field.create(context);
			
			field = new MetadataField();
			field.setSchemaID(schema.getSchemaID());
			field.setElement("year");
			field.create(context);
			
		} catch (IOException e) {
			e.printStackTrace();
		} catch (AuthorizeException e) {
			e.printStackTrace();
		} catch (NonUniqueMetadataException e) {
			e.printStackTrace();
		}
		
		context.commit();		
	}
	
	/**
	 * Method to update the metadata values of items, with values needed by Europeana
	 */
	private void fillMetadata() throws SQLException {
		
		// load collection to type mapping from configuration file
		readCollectionTypeFromConfiguration();

		ItemIterator items;
		try {
			items = Item.findAll(context);
			
			System.out.println("\tIterating through items!");
			
			int counter = 0;
			while (items.hasNext()) {
				
				// The check runs before the increment, so it prints 0, 500, 1000 and so on.
				if (counter%500 == 0) {
					System.out.print(counter + "... ");
				}				
				counter++;
				
				Item currentItem = items.next();
				
				// clear values
				if (currentItem.getMetadata(metadataSchemaName, "isShownBy", "*", "*") != null) {
					// Clearing before adding keeps repeated runs from piling up duplicate values;
					// object, unstored and year are neither cleared nor written here.
					currentItem.clearMetadata(metadataSchemaName, "isShownBy", "*", "*");
				}
				if (currentItem.getMetadata(metadataSchemaName, "isShownAt", "*", "*") != null) {
					currentItem.clearMetadata(metadataSchemaName, "isShownAt", "*", "*");
				}
				if (currentItem.getMetadata(metadataSchemaName, "provider", "*", "*") != null) {
					currentItem.clearMetadata(metadataSchemaName, "provider", "*", "*");
				}
				if (currentItem.getMetadata(metadataSchemaName, "type", "*", "*") != null) {
					currentItem.clearMetadata(metadataSchemaName, "type", "*", "*");
				}
				if (currentItem.getMetadata(metadataSchemaName, "country", "*", "*") != null) {
					currentItem.clearMetadata(metadataSchemaName, "country", "*", "*");
				}
				if (currentItem.getMetadata(metadataSchemaName, "language", "*", "*") != null) {
					currentItem.clearMetadata(metadataSchemaName, "language", "*", "*");
				}
				if (currentItem.getMetadata(metadataSchemaName, "hasObject", "*", "*") != null) {
					currentItem.clearMetadata(metadataSchemaName, "hasObject", "*", "*");
				}
				
				// provider
				String provider = ConfigurationManager.getProperty("europeana.provider");
				// If europeana.provider is not configured, items end up with no provider value.
				if (provider != null) {
					currentItem.addMetadata(metadataSchemaName, "provider", null, null, provider);
				}
				
				// type
				Collection[] itemCollections = currentItem.getCollections();
				// Only the first collection returned is used, so an item in collections A and B
				// takes A's type.
				if (itemCollections.length > 0 && collectionTypeMapping.containsKey(itemCollections[0].getHandle())) {
					currentItem.addMetadata(metadataSchemaName, "type", null, null, collectionTypeMapping.get(itemCollections[0].getHandle()));
				}
				
				// isShownAt
				String itemHandle = currentItem.getHandle();
				String baseUrl = ConfigurationManager.getProperty("dspace.url"); 
				// With dspace.url set to <base> and handle 123/45, the value is
				// <base>/handle/123/45.
				currentItem.addMetadata(metadataSchemaName, "isShownAt", null, null, baseUrl + "/handle/" + itemHandle);
				
				// isShownBy: configured as <prepend base url>:<prefix>:<schema>:<element[.qualifier]>
				String isShownByConfig = ConfigurationManager.getProperty("europeana.isshownby");
				if (isShownByConfig != null) {
					// The value must split on ':' into exactly four parts; any other count skips
					// isShownBy for the item. Because of this split, no part can contain a colon.
					String[] parts = isShownByConfig.split(":");
					if (parts.length == 4) {						
						boolean proceed = true;
						String isShownByPrefix = "";						
						// The first part must be true/TRUE or false/FALSE; any other spelling
						// disables isShownBy. When it is true, the base URL plus "/" starts the
						// prefix.
						if (parts[0].trim().equals("TRUE") || parts[0].trim().equals("true")) {
							isShownByPrefix += baseUrl + "/";
						}
						else if (parts[0].trim().equals("FALSE") || parts[0].trim().equals("false")) {
							// no base url prefix
						}
						else {
							proceed = false;
						}
						// Only "false" or "False" means no extra prefix; any other text, even an
						// empty one, is trimmed and appended.
						if (parts[1].trim().equals("False") || parts[1].trim().equals("false")) {
							// no extra prefix
						}
						else {
							isShownByPrefix += parts[1].trim();
						}
						
						String schema = parts[2].trim();
						String element = "";
						String qualifier = null;
						
						// The last part is split on a literal dot: one piece gives an element with
						// a null qualifier, two give element and qualifier, and more disables
						// isShownBy. For example, "true:files/:dc:relation.thumbnail" reads
						// dc.relation.thumbnail and prefixes <base>/files/.
						String[] schemaParts = parts[3].trim().split("\\.");
						if (schemaParts.length == 1) {
							element = schemaParts[0].trim();
						}
						else if (schemaParts.length == 2) {
							element = schemaParts[0].trim();
							qualifier = schemaParts[1].trim();
						}
						else {
							proceed = false;
						}
						
						if (proceed) {
							DCValue[] values = currentItem.getMetadata(schema, element, qualifier, "*");
							if (values.length != 0) {
								// Only the first matching value is used, even when the source
								// field holds several.
								DCValue value = values[0]; // take the first value
								currentItem.addMetadata(metadataSchemaName, "isShownBy", null, null, isShownByPrefix + value.value);
							}
						}
			
					}
				}
				// update stores this item's changes, but they become durable only with the single
				// commit after the loop.
				currentItem.update();
			}
			context.commit();
			
		} catch (AuthorizeException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Maps each collection handle to a Europeana type from the configuration;
	 * collections not listed get the default type
	 */
	private void readCollectionTypeFromConfiguration() throws SQLException {
						
		// Starts with the handles of all collections; a handle is removed once it is given a type.
		// The lists are therefore applied in the order IMAGE, TEXT, SOUND, VIDEO, and the first
		// list to name a handle wins. A handle in both the image and text lists becomes IMAGE.
		ArrayList<String> handles = new ArrayList<String>();
		
		Collection[] collections = Collection.findAll(context);
		for (Collection collection : collections) {
			handles.add(collection.getHandle());
		}
				
		// Each type property is a comma-separated list of collection handles, and a missing
		// property is skipped.
		String typeDefault = ConfigurationManager.getProperty("europeana.type.default");
		String typeImage = ConfigurationManager.getProperty("europeana.type.image");
		String typeText = ConfigurationManager.getProperty("europeana.type.text");
		String typeSound = ConfigurationManager.getProperty("europeana.type.sound");
		String typeVideo = ConfigurationManager.getProperty("europeana.type.video");
			
		// default IMAGE
		if (typeDefault == null) {
			// When europeana.type.default is absent, unlisted collections become IMAGE.
			typeDefault = "IMAGE";
		}
		if (typeImage != null) {
			for (String handle : typeImage.split(",")) {
				// Handles that match no existing collection, or that were already given a type,
				// are ignored.
				if (handles.contains(handle.trim())) {
					collectionTypeMapping.put(handle.trim(), "IMAGE");
					handles.remove(handle.trim());
				}
			}
		}
		if (typeText != null) {
			for (String handle : typeText.split(",")) {
				if (handles.contains(handle.trim())) {
					collectionTypeMapping.put(handle.trim(), "TEXT");
					handles.remove(handle.trim());
				}
			}
		}
		if (typeSound != null) {
			for (String handle : typeSound.split(",")) {
				if (handles.contains(handle.trim())) {
					collectionTypeMapping.put(handle.trim(), "SOUND");
					handles.remove(handle.trim());
				}
			}
		}
		
		if (typeVideo != null) {
			for (String handle : typeVideo.split(",")) {
				if (handles.contains(handle.trim())) {
					collectionTypeMapping.put(handle.trim(), "VIDEO");
					handles.remove(handle.trim());
				}
			}
		}
		
		// Every collection not named in any list gets the default type, so the mapping covers all
		// collections found at startup.
		for (String handle : handles) {
			collectionTypeMapping.put(handle.trim(), typeDefault);
		}
	}
}
