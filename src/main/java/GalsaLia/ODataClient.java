/*
 * Sends OData requests over HTTP and turns the responses into reader calls and values written to
 * the settings output. The public operations read their options from the ODataSettings given to
 * the constructor. Most of them create a new HttpRequest, resolve the target with buildUrl or
 * validateUrl, and add Accept and version headers based on the shared format and version fields.
 * They then call the private send method, which adds authorization, runs the exchange and maps
 * failures to specific exceptions. The baseUrl, format, version, charset and properties fields
 * persist between calls, so setVersion and setFormat should run before the operations that read
 * them.
 */
package GalsaLia;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

/**
 * Class ODataClient defines functions that are used while working with OData data sources.
 */
public class ODataClient
{
	/**
	 * Three-byte prefix that the count-only path in request compares against the first bytes of
	 * the response, so the prefix is left out of the count text.
	 */
	private static final byte[] utf8Bom =
	{
		(byte) 239, (byte) 187, (byte) 191
	};

	/**
	 * Filled by parseProperties and keyed by top-level property name; nested properties hang under
	 * their parent's children table. Nothing shown here clears it, so a name seen again replaces
	 * the earlier entry and other entries stay for later payloads.
	 */
	protected Hashtable<String, ODataProperty> properties = new Hashtable<>();
	/**
	 * Handed to the ResponseValidator in send; setCharset replaces it only with a non-empty value,
	 * so an empty charset setting keeps the previous one.
	 */
	protected String charset = "utf-8";
	protected ODataSettings settings;
	/**
	 * An empty string means no base is known. Once set, it takes priority over the "url" setting
	 * in request, insert, loadMetadataFromService, readFeed and executeBatch.
	 */
	protected String baseUrl = "";
	/**
	 * Empty until setFormat runs or an operation assigns a default. Only "ATOM", "XML" and "JSON"
	 * cause Accept headers; any other value sends none.
	 */
	protected String format = "";
	protected String dateFormat = "yyyy-MM-dd";
	protected String timeFormat = "HH:mm:ss";
	protected String dateTimeFormat = "yyyy-MM-dd'T'HH:mm:ss";
	/**
	 * These four patterns and convertToTimezone are passed to the body format in getBodyFormat
	 * when that format has no content type yet.
	 */
	protected String dateTimeOffsetFormat = "yyyy-MM-dd'T'HH:mm:ss.fffzzz";
	protected String convertToTimezone = null;
	/**
	 * -1 means auto. Under the comparisons used here it counts as below 2 (no version headers), at
	 * most 3 (Atom bodies, MERGE updates) and below 4 ($links URLs).
	 */
	protected double version = -1; //auto
	protected ServiceContext clock = new ServiceContext();
	/**
	 * When true, JSON Accept headers ask for full metadata: odata.metadata=full at version 4 and
	 * odata=verbose below it.
	 */
	protected boolean useIdUrl = false;
	/**
	 * Set only by loadMetadataFromService and reset by clearMetadata; stays null until a metadata
	 * load succeeds.
	 */
	private ServiceMetadata metadata = null;

	/**
	 * Initializes a new instance of the ODataClient class.
	 *
	 * @throws ODataException
	 */
	public ODataClient() throws ODataException
	{
	}

	/**
	 * Initializes a new instance of the ODataClient class using the specified settings, including values for the connection string, logging and timeouts.
	 *
	 * @param settings
	 * @throws ODataException
	 */
	public ODataClient(ODataSettings settings) throws ODataException
	{
		// The no-argument constructor leaves settings null, so operations that read settings need
		// an instance built with this constructor. Each override below is applied only when its
		// setting is non-empty; otherwise the default pattern stays.
		this.settings = settings;
		if (!StringUtils.isEmpty(this.settings.getString("TimeFormat")))
			timeFormat = this.settings.getString("TimeFormat");
		if (!StringUtils.isEmpty(this.settings.getString("DateTimeFormat")))
			dateTimeFormat = this.settings.getString("DateTimeFormat");
		if (!StringUtils.isEmpty(this.settings.getString("DateFormat")))
			dateFormat = this.settings.getString("DateFormat");
		if (!StringUtils.isEmpty(this.settings.getString("DateTimeOffsetFormat")))
			dateTimeOffsetFormat = this.settings.getString("DateTimeOffsetFormat");
		if (!StringUtils.isEmpty(this.settings.getString("ConvertToTimezone")))
			convertToTimezone = this.settings.getString("ConvertToTimezone");

		// The current value is passed as the fallback, so text that does not parse as a boolean
		// leaves useIdUrl false.
		if (!StringUtils.isEmpty(this.settings.getString("useidurl")))
			useIdUrl = StringUtils.parseBoolean(this.settings.getString("useidurl"), useIdUrl);
	}

	/**
	 * Performs a service request.
	 *
	 * @param url
	 * @param sUrlType
	 * @param verb
	 * @throws ODataException
	 */
	public void request(String url, String sUrlType, String verb) throws ODataException
	{
		// The charset is refreshed from settings on every call, so a changed setting takes effect
		// on the next request.
		setCharset(settings.getString("charset"));

		HttpRequest request = new HttpRequest(settings.getUserAgent(), RsbUtil.getLogger(settings));
		request.setLogger((Logger) settings.getObject("logger"));

		// A missing verb becomes GET; other verbs are uppercased so the comparisons below match
		// "post", "Put" and so on.
		if (StringUtils.isEmpty(verb))
			verb = "GET";
		else
			verb = verb.toUpperCase();

		String countmode = settings.getString("count");
		// Query-style types go through buildUrl with baseUrl when known, otherwise with the given
		// url. Other types only need to start as an http or https url. baseUrl here is the value
		// from before this call, because the baseurl setting is read further down.
		if (sUrlType.equals("search") || sUrlType.equals("id") || sUrlType.equals("entityhref"))
		{
			if (!StringUtils.isEmpty(baseUrl))
				url = buildUrl(baseUrl, sUrlType);
			else
				url = buildUrl(url, sUrlType);
		}
		else
			url = validateUrl(url);

		// The options object is passed to send as the header collector, so it also gets a
		// ResponseValidator.
		RequestOptions options = new RequestOptions(settings);
		// Caches the baseurl setting the first time baseUrl is empty; later calls keep the cached
		// value even if the setting changes.
		if (StringUtils.isEmpty(baseUrl) && !StringUtils.isEmpty(settings.getString("baseurl")))
			baseUrl = settings.getString("baseurl");
		// An empty baseUrl stays empty, so later calls use the url they are given.
		if (!StringUtils.isEmpty(baseUrl) && !baseUrl.endsWith("/"))
			baseUrl = baseUrl += "/";

		// The "id" type marks the options as a single-entity request; send also uses it to turn a
		// 404 into EntityNotFoundException.
		if (sUrlType.equals("id"))
			options.idRequest = true;
		if ("Singleton".equals(settings.getString("kind")))
			options.singleton = true;
		if (!StringUtils.isEmpty(settings.getString("collectionformat")))
			options.collectionFormat = settings.getString("collectionformat").toLowerCase();
		if (!StringUtils.isEmpty(settings.getString("pushOnNavigation")))
			options.pushOnNavigation = settings.getString("pushOnNavigation");

		// In countonly mode the response is a bare number, so no Accept header for the format is
		// added.
		if (StringUtils.isEmpty(countmode) || !countmode.toLowerCase().equals("countonly"))
			setAcceptHeader(request);
		setVersionHeader(request);

		String link = url;
		// XML-escaped apostrophes in the link become real quotes; for example "Name eq
		// &apos;A&apos;" is sent as "Name eq 'A'".
		link = StringUtils.replaceText(link, "&apos;", "'");

		// The postdata is used only for PUT; POST, GET and tunnelled verbs send an empty body
		// here.
		String postdata = settings.getString("postdata");
		if (StringUtils.isEmpty(postdata))
			postdata = "";

		HttpResult hrResult = null;
		// Verbs other than POST, GET and PUT are tunnelled: for example MERGE is sent as POST with
		// an x-http-method header of MERGE.
		if (verb.equals("POST"))
		{
			hrResult = send(link, "", request, options, verb, false, sUrlType);
		}
		else if (verb.equals("GET"))
			hrResult = send(link, "", request, options, "GET", false, sUrlType);
		else if (verb.equals("PUT"))
		{
			hrResult = send(link, postdata, request, options, "PUT", false, sUrlType);
		}
		else
		{
			request.addHeader("x-http-method", verb);
			hrResult = send(link, "", request, options, "POST", false, sUrlType);
		}
		// send fills bytes only in countonly mode, which is also the only case where b is read
		// below.
		byte[] b = hrResult.bytes;

		if (!StringUtils.isEmpty(countmode) && countmode.toLowerCase().equals("countonly"))
		{
			// start is 3 when the response begins with the utf8Bom prefix and 0 otherwise; the
			// count text runs from start to the end of the bytes.
			int start = 0;

			// skip a leading UTF-8 byte order mark
			if (hrResult.bytes.length >= 3 && b[0] == utf8Bom[0] && b[1] == utf8Bom[1] && b[2] == utf8Bom[2])
				start = 3;

			// The count is written as the "count" output value, and flush pushes it out as one
			// result.
			settings.getOutput().setSuccess(true);
			settings.getOutput().put("count", StringUtils.bytesToString(b, start, b.length - start));

			settings.flush();
		}
	}

	/**
	 * Gets metadata for the OData service.
	 *
	 * @return
	 */
	public ServiceMetadata getMetadata()
	{
		return metadata;
	}

	/**
	 * Clears metadata information.
	 */
	public void clearMetadata()
	{
		metadata = null;
	}

	/**
	 * Retrieves metadata for the OData service.
	 *
	 * @param ignoreCache
	 * @throws ODataException
	 */
	public void loadMetadata(boolean ignoreCache) throws ODataException
	{
		// Loads metadata without adding the Atom Accept header.
		loadMetadataFromService(ignoreCache, false);
	}

	public void loadMetadataFromService(boolean ignoreCache, boolean addAtomAcceptHeader) throws ODataException
	{
		setCharset(settings.getString("charset"));

		if (!StringUtils.isEmpty(settings.getString("FeedURL")))
		{
			AtomFeedReader mReader = new AtomFeedReader(settings);
			mReader.setUrl(settings.getString("FeedURL"));

			HttpRequest request = new HttpRequest(settings.getUserAgent(), RsbUtil.getLogger(settings));
			request.setLogger((Logger) settings.getObject("logger"));
			setVersionHeader(request);

			// The feed reader gets the response as the collector in send and is then asked to
			// parse it before the metadata is taken from it.
			send(settings.getString("FeedURL"), "", request, mReader, "GET", false, "");
			mReader.read();
			metadata = mReader.getMetadata();
		}
		else
		{
			// Writing "XML" into the shared format field also changes the Accept and content-type
			// headers of later calls on this client.
			format = "XML";
			MetadataReader mReader = new MetadataReader(settings);
			// The version is passed as decimal text, for example "-1.0" for auto or "4.0".
			mReader.setVersion(version + "");
			mReader.setFormat(format);
			mReader.setForceLoad(ignoreCache);

			// A local metadata file is read by the reader directly, with no HTTP request.
			if (!StringUtils.isEmpty(settings.getString("_metadatafile")))
			{
				mReader.setMetadataFile(settings.getString("_metadatafile"));
				metadata = mReader.getMetadata();
			}
			else
			{
				String link = "";
				// Service URL choice: _odataserviceurl, then the cached baseUrl, then the url
				// setting; buildUrl appends "/$metadata" plus any customurlparams.
				if (!StringUtils.isEmpty(settings.getString("_odataserviceurl")))
					link = buildUrl(settings.getString("_odataserviceurl"), "metadata");
				else if (!StringUtils.isEmpty(baseUrl))
					link = buildUrl(baseUrl, "metadata");
				else
					link = buildUrl(settings.getString("url"), "metadata");

				HttpRequest request = new HttpRequest(settings.getUserAgent(), RsbUtil.getLogger(settings));
				request.setLogger((Logger) settings.getObject("logger"));
				setVersionHeader(request);

				// Any existing accept entry is dropped first, so the request carries either no
				// Accept header or only the Atom one.
				if (request.getHeaders().contains("accept"))
					request.getHeaders().remove("accept");
				if (addAtomAcceptHeader)
					request.getHeaders().put("Accept", "application/atom+xml,application/atomsvc+xml,application/xml");

				try
				{
					send(link, "", request, mReader, "GET", false, "");
				}
				catch (Exception ex)
				{
					// Only error text containing "404" leads to a retry at the context URL; any
					// other failure is rethrown as ODataException.
					if (StringUtils.containsText(StringUtils.textOf(ex), "404", false))
					{
						String sContextUrl = readContextUrl();
						if (!StringUtils.isEmpty(sContextUrl))
							retryMetadataAt(mReader, request, sContextUrl);
						else
						{
							// When the session holds no context URL yet, a ServiceDocument is
							// loaded through the settings and the session is read again. If there
							// is still no context URL, the original error is thrown.
							ServiceDocument serviceDocument = new ServiceDocument();
							settings.setDocument(serviceDocument, settings.getUserAgent());
							sContextUrl = readContextUrl();
							if (StringUtils.isEmpty(sContextUrl))
								throw new ODataException("404", StringUtils.textOf(ex), ex);
							retryMetadataAt(mReader, request, sContextUrl);
						}
					}
					else
						throw new ODataException("404", StringUtils.textOf(ex), ex);
				}

				// The metadata is taken before clear runs on the reader, and finish runs for both
				// the file and the HTTP branch.
				metadata = mReader.getMetadata();
				mReader.clear();
			}

			mReader.finish();
		}
	}

	private String readContextUrl() throws ODataException
	{
		// Reads the "@odata.context" value stored in the session for these settings; the cast
		// requires it to be a String or null.
		return (String) RsbUtil.getSessionValue(RsbUtil.getSession(settings), "@odata.context");
	}

	private void retryMetadataAt(MetadataReader mReader, HttpRequest request, String sContextUrl) throws ODataException
	{
		// The reader is reset so state from the failed attempt is discarded, then the same request
		// headers are reused for a GET to the context URL.
		mReader.reset();
		send(sContextUrl, "", request, mReader, "GET", false, "");
	}

	/**
	 * Reads a feed response from the OData service call.
	 * @throws ODataException
	 */
	public void readFeed() throws ODataException
	{
		setCharset(settings.getString("charset"));

		HttpRequest request = new HttpRequest(settings.getUserAgent(), RsbUtil.getLogger(settings));
		request.setLogger((Logger) settings.getObject("logger"));

		// Feed URL choice: _odataserviceurl (used without the http check), then baseUrl, FeedURL
		// and finally the url setting; whichever is chosen becomes baseUrl if that is still empty.
		String url = "";
		if (!StringUtils.isEmpty(settings.getString("_odataserviceurl")))
			url = settings.getString("_odataserviceurl");
		else if (!StringUtils.isEmpty(baseUrl))
			url = validateUrl(baseUrl);
		else if (!StringUtils.isEmpty(settings.getString("FeedURL")))
			url = validateUrl(settings.getString("FeedURL"));
		else
			url = validateUrl(settings.getString("url"));
		if (StringUtils.isEmpty(baseUrl))
			baseUrl = url;

		// With an empty or unrecognised format, no Accept header is sent.
		if (format.equals("ATOM") || format.equals("XML"))
			request.addHeader("accept", "application/atom+xml,application/atomsvc+xml,application/xml");
		else if (format.equals("JSON"))
			request.getHeaders().put("accept", "application/json");
		setVersionHeader(request);

		EntityReader mReader = new EntityReader(settings);
		mReader.setSingle(true);
		mReader.url = url;
		if (!mReader.url.endsWith("/"))
			mReader.url += "/";
		// customurlparams are appended only when there is no FeedURL, and only to the request url,
		// not to the reader's url.
		if (!StringUtils.isEmpty(settings.getString("FeedURL")))
			mReader.setFeedMode(true);
		else if (!StringUtils.isEmpty(settings.getString("customurlparams")))
			url = url + "?" + settings.getString("customurlparams");

		send(url, "", request, mReader, "GET", false, "");

		mReader.read();
	}

	/**
	 * Inserts data in the OData service.
	 *
	 * @param verb
	 * @throws ODataException
	 */
	public void insert(String verb) throws ODataException
	{
		setCharset(settings.getString("charset"));

		HttpRequest request = new HttpRequest(settings.getUserAgent(), RsbUtil.getLogger(settings));
		request.setLogger((Logger) settings.getObject("logger"));

		// XML becomes the lasting default format for this client when nothing was set before the
		// first insert.
		if (format.equals(""))
			format = "XML"; //default

		if (StringUtils.isEmpty(verb))
			verb = "POST";
		else
			verb = verb.toUpperCase();

		String link = "";
		if (!StringUtils.isEmpty(baseUrl))
			link = buildUrl(baseUrl, "insert");
		else
			link = buildUrl(settings.getString("url"), "insert");
		// The digest header is computed from the final insert link, so it applies only when that
		// link contains "/_api/".
		applyDigestHeader(request, link);

		// Builds the properties table from the indexed propertyname, propertyvalue and
		// propertytype settings before the payload is created.
		parseProperties();

		// A non-empty postdata is sent as given, and the payload builder is skipped.
		String postdata = settings.getString("postdata");
		if (postdata == null)
			postdata = "";
		setAcceptHeader(request);
		setVersionHeader(request);

		String entryLink = getLink(settings);
		if (format.equals("ATOM") || format.equals("XML"))
			request.setContentType("application/atom+xml");
		else
			request.setContentType("application/json");

		// Builds the entry from the properties table; the JSON form also passes excludeType, which
		// defaults to false.
		if (StringUtils.isEmpty(postdata))
		{
			if (format.equals("ATOM") || format.equals("XML"))
				postdata = PayloadBuilder.build("", entryLink, "", settings.getString("schemanamespace"), settings.getString("entityname"), properties, version, getBodyFormat(version), "insert");
			else
				postdata = PayloadBuilder.build("", entryLink, "", settings.getString("schemanamespace"), settings.getString("entityname"), properties, version, getBodyFormat(version), StringUtils.parseBoolean(settings.getString("excludeType"), false), "insert");
		}

		RequestOptions options = new RequestOptions(settings);
		options.idRequest = true;
		if (!StringUtils.isEmpty(settings.getString("collectionformat")))
			options.collectionFormat = settings.getString("collectionformat").toLowerCase();
		HttpResult hrResult = null;
		// Verbs other than POST and PUT are tunnelled through POST with x-http-method.
		if (verb.equals("POST"))
			hrResult = send(link, postdata, request, options, "POST", false, "");
		else if (verb.equals("PUT"))
		{
			hrResult = send(link, postdata, request, options, "PUT", false, "");
		}
		else
		{
			request.addHeader("x-http-method", verb);
			hrResult = send(link, postdata, request, options, "POST", false, "");
		}
		HttpSession session = hrResult.session;

		// An ETag on the response is stored as entry:entry_etag so later update or delete calls
		// can send it.
		if (session.getResponseHeaders().containsKey("etag"))
		{
			settings.set("entry:entry_etag", (String) session.getResponseHeaders().get("etag"));
		}

		// Only a 204 reply leads to a flush here, with the new id taken from the odata-entityid
		// header when the server sends it.
		if (session.getStatusCode() == 204)
		{
			// the entity was successfully created.
			// let's return the id.
			if (session.getResponseHeaders().containsKey("odata-entityid"))
			{
				settings.set("id", (String) session.getResponseHeaders().get("odata-entityid"));
			}
			settings.flush();
		}
	}

	private BodyFormat getBodyFormat(double version) throws ODataException
	{
		// A body format supplied in settings wins. Otherwise version 3 or lower (including auto,
		// -1) uses Atom and higher versions use JSON, with defaults and strict mode on.
		BodyFormat result = (BodyFormat) settings.getObject("odatabodyformat");
		if (result == null)
		{
			if (version <= 3)
				result = new AtomBodyFormat();
			else
				result = new JsonBodyFormat();
			result.setDefaults(true);
			result.setStrict(true);
		}

		// Date and time patterns are applied only to a format whose content type is still empty.
		if (StringUtils.isEmpty(result.getContentType()))
		{
			result.configureFormats(dateFormat, dateTimeFormat, timeFormat, dateTimeOffsetFormat, convertToTimezone);
		}

		return result;
	}

	/**
	 * Updates the data in the OData services.
	 *
	 * @param verb
	 * @throws ODataException
	 */
	public void update(String verb) throws ODataException
	{
		setCharset(settings.getString("charset"));

		HttpRequest request = new HttpRequest(settings.getUserAgent(), RsbUtil.getLogger(settings));
		request.setLogger((Logger) settings.getObject("logger"));

		if (format.equals(""))
			format = "XML"; //default

		// With no verb given, version 3 or above uses PATCH; lower and auto (-1) use MERGE.
		if (StringUtils.isEmpty(verb))
		{
			if (version >= 3)
				verb = "PATCH";
			else
				verb = "MERGE";
		}
		else
			verb = verb.toUpperCase();

		String link = "";

		// The id setting must be an absolute http or https URL of the entity; without it the
		// update fails before any request is made.
		if (!StringUtils.isEmpty(settings.getString("id")))
		{
			String id = settings.getString("id");
			link = validateUrl(id);

			if (!StringUtils.isEmpty(settings.getString("customurlparams")))
				link = link + "?" + settings.getString("customurlparams");

			applyDigestHeader(request, link);
			setAcceptHeader(request);
			setVersionHeader(request);
			if (format.equals("JSON"))
				request.setContentType("application/json");
			else
				request.setContentType("application/xml");

			// ETags are used unless useetags parses to false: the stored etag is sent as If-Match,
			// or "*" to match any version.
			boolean useEtags = true;
			if (!StringUtils.isEmpty(settings.getString("useetags")))
				useEtags = STypes.parseBoolean(settings.getString("useetags"));
			if (useEtags)
			{
				if (!StringUtils.isEmpty(this.settings.getString("etag")))
					request.addHeader("If-Match", this.settings.getString("etag"));
				else
					request.addHeader("If-Match", "*");
			}

			// Builds the properties table from the indexed settings before the payload is created.
			parseProperties();

			String postdata = settings.getString("postdata");
			if (postdata == null)
				postdata = "";

			String entryLink = getLink(settings);
			if (format.equals("ATOM") || format.equals("XML"))
				request.setContentType("application/atom+xml");
			else
				request.setContentType("application/json");
			if (StringUtils.isEmpty(postdata))
			{
				if (format.equals("ATOM") || format.equals("XML"))
					postdata = PayloadBuilder.build(link, entryLink, "", settings.getString("schemanamespace"), settings.getString("entityname"), properties, version, getBodyFormat(version), "update");
				else
					postdata = PayloadBuilder.build("", entryLink, "", settings.getString("schemanamespace"), settings.getString("entityname"), properties, version, getBodyFormat(version), StringUtils.parseBoolean(settings.getString("excludeType"), false), "insert");
			}
			HttpResult hrResult = null;
			// PATCH and PUT are sent as they are; MERGE and other verbs are tunnelled through POST
			// with x-http-method.
			if (verb.equals("POST") || verb.equals("PATCH") || verb.equals("PUT"))
				hrResult = send(link, postdata, request, null, verb, false, "id");
			else
			{
				request.addHeader("x-http-method", verb);
				hrResult = send(link, postdata, request, null, "POST", false, "id");
			}

			// Status codes outside a configured validwritestatuscodes list are reported as a
			// missing entity.
			if (!isValidWriteStatus(hrResult.session))
			{
				throw new EntityNotFoundException("The specified entity does not exist.");
			}

			// Success and the id are written to the output and flushed as one result.
			settings.set("success", "true");
			settings.set("id", settings.getString("id"));
			settings.flush();
		}
		else
			throw new InvalidRequestException("You must specify the id in order to perform an update operation.");
	}

	/**
	 * Deletes data from the OData service.
	 *
	 * @param verb
	 * @throws ODataException
	 */
	public void delete(String verb) throws ODataException
	{
		setCharset(settings.getString("charset"));

		HttpRequest request = new HttpRequest(settings.getUserAgent(), RsbUtil.getLogger(settings));
		request.setLogger((Logger) settings.getObject("logger"));

		String link = "";

		if (StringUtils.isEmpty(verb))
			verb = "DELETE";
		else
			verb = verb.toUpperCase();

		// As in update, the entity URL comes from the id setting, and a missing id fails before
		// any request.
		if (!StringUtils.isEmpty(settings.getString("id")))
		{
			String id = settings.getString("id");
			link = validateUrl(id);

			if (!StringUtils.isEmpty(settings.getString("customurlparams")))
				link = link + "?" + settings.getString("customurlparams");

			applyDigestHeader(request, link);
			setVersionHeader(request);

			// Same ETag rule as update: the stored etag, or "*" when none is set, unless useetags
			// turns this off.
			boolean useEtags = true;
			if (!StringUtils.isEmpty(settings.getString("useetags")))
				useEtags = STypes.parseBoolean(settings.getString("useetags"));
			if (useEtags)
			{
				if (!StringUtils.isEmpty(this.settings.getString("etag")))
					request.addHeader("If-Match", this.settings.getString("etag"));
				else
					request.addHeader("If-Match", "*");
			}

			HttpResult hrResult = null;
			// Verbs other than POST and DELETE are tunnelled through POST with x-http-method.
			if (verb.equals("POST"))
			{
				hrResult = send(link, "", request, null, "POST", false, "id");
			}
			else if (verb.equals("DELETE"))
				hrResult = send(link, "", request, null, "DELETE", false, "id");
			else
			{
				request.addHeader("x-http-method", verb);
				hrResult = send(link, "", request, null, "POST", false, "id");
			}
			if (!isValidWriteStatus(hrResult.session))
			{
				throw new EntityNotFoundException("The specified entity does not exist.");
			}
		}
		else
			throw new InvalidRequestException("You must specify the id in order to perform a delete operation.");
	}

	/**
	 * Executes a batch statement with the OData service.
	 *
	 * @throws ODataException
	 */
	public void executeBatch() throws ODataException
	{
		HttpRequest request = new HttpRequest(settings.getUserAgent(), RsbUtil.getLogger(settings));
		request.setLogger((Logger) settings.getObject("logger"));

		String link = "";
		if (!StringUtils.isEmpty(baseUrl))
			link = baseUrl + (baseUrl.endsWith("/") ? "" : "/") + "$batch";
		else
			link = settings.getString("url") + (settings.getString("url").endsWith("/") ? "" : "/") + "$batch";

		if (!StringUtils.isEmpty(settings.getString("customurlparams")))
			link = link + "?" + settings.getString("customurlparams");

		boolean continueOnError = false;
		if (!StringUtils.isEmpty(settings.getString("continueonerror")))
			continueOnError = StringUtils.parseBoolean(settings.getString("continueonerror"), false);

		setVersionHeader(request);

		// The continue-on-error preference is sent only at version 4 or above; at lower versions
		// the flag affects only how errors are handled below.
		if (version >= 4 && continueOnError)
			request.addHeader("Prefer", "odata.continue-on-error=\"true\"");

		// The body is the batch text prepared in postdata. The boundary is batchid with a "batch_"
		// prefix; for example "abc" gives "boundary=batch_abc".
		String body = settings.getString("postdata");
		String boundary = settings.getString("batchid");
		request.setContentType("multipart/mixed; boundary=batch_" + boundary);

		HttpResult hrResult = send(link, body, request, null, "POST", true, "");
		// The content type is given as a header line so the multipart parser can find the
		// boundary.
		processBatchResponse("Content-Type: " + hrResult.session.getContentTypeHeader(), hrResult.text, continueOnError);
	}

	private void processBatchResponse(String contentType, String body, boolean continueOnError) throws ODataException
	{
		// Parses one multipart level without a part limit and calls itself for nested
		// multipart/mixed parts, so changesets inside a batch are handled the same way.
		MultipartParser mp = new MultipartParser();
		mp.setContentType(contentType);
		mp.setBody(body);
		mp.addOption("MaxParts=-1");
		mp.parse();

		for (int i = 0; i < mp.partCount(); i++)
		{
			String header = mp.getPartHeader(i);
			String partBody = mp.getPartBody(i);
			String urlOfInsert = null;

			if (!StringUtils.isEmpty(header) && header.toLowerCase().contains("multipart/mixed"))
				processBatchResponse(mp.getPartContentType(i), partBody, continueOnError);
			else
			{
				// Scans the part's lines: an OData-EntityId line yields the text from "http"
				// onward, and the first content-type line fixes the format, with "json" taking
				// precedence over "atom" or "xml" on the same line.
				String[] sArr = StringUtils.split(partBody, "\r\n");
				String format = "";
				for (String s : sArr)
				{
					if (s.startsWith("OData-EntityId"))
						urlOfInsert = s.substring(s.indexOf("http"));
					if (format.equals("") && s.toLowerCase().startsWith("content-type:"))
					{
						if (s.indexOf("atom") > 0 || s.indexOf("xml") > 0)
							format = "XML";
						if (s.indexOf("json") > 0)
							format = "JSON";
					}
				}

				// Drops the part headers by cutting at the first blank line while keeping one
				// CRLF; for example "H: v\r\n\r\nBODY" becomes "\r\nBODY". A part with no blank
				// line is skipped.
				if (partBody.contains("\r\n\r\n"))
					partBody = partBody.substring(partBody.indexOf("\r\n\r\n") + 2);
				else
					continue;

				RequestOptions options = new RequestOptions(settings);
				options.setFormat(format);
				String errorMessage = ErrorParser.parse(partBody, format, "", "", StringUtils.textOf(ErrorConstants.CODE_PATH), StringUtils.textOf(ErrorConstants.MESSAGE_PATH), null);
				// With continueOnError, a part's error is written as error_message and the loop
				// goes on; otherwise the first error stops the batch with InvalidRequestException.
				if (!StringUtils.isEmpty(errorMessage) && continueOnError)
				{
					settings.set("error_message", errorMessage);
					settings.flush();
				}
				else if (!StringUtils.isEmpty(errorMessage))
					throw new InvalidRequestException(errorMessage);
				else if (!StringUtils.isEmpty(partBody) && !partBody.equals("\r\n"))
				{
					// A part with a real body is processed as a single-entity payload; a body that
					// is only a CRLF counts as empty.
					options.singleton = true;
					options.setPayload(partBody);
					options.process();
				}
				else if (!StringUtils.isEmpty(urlOfInsert))
				{
					// With no body but an entity id, each entry is written to the output: "k=v"
					// becomes key k with value v, and an entry without "=" is stored as @id_.
					for (String entry : PayloadBuilder.splitEntries(urlOfInsert))
					{
						int i1 = entry.indexOf('=');
						if (i1 == -1)
							settings.set("@id_", entry);
						else
							settings.set(entry.substring(0, i1), entry.substring(i1 + 1));
					}
					settings.flush();
				}
				else
				{
					// A part with no error, body or entity id is recorded as a plain success.
					settings.set("success", "true");
					settings.flush();
				}
			}
		}
	}

	/**
	 * Invokes the request on the OData service.
	 *
	 * @param url
	 * @throws ODataException
	 */
	public void invoke(String url) throws ODataException
	{
		// Sends postdata to the given url with the httpmethod setting exactly as written, with no
		// default or uppercasing. An unset or unrecognised format gets a JSON content type.
		setCharset(settings.getString("charset"));

		HttpRequest request = new HttpRequest(settings.getUserAgent(), RsbUtil.getLogger(settings));
		request.setLogger((Logger) settings.getObject("logger"));

		String httpmethod = settings.getString("httpmethod");
		RequestOptions options = new RequestOptions(settings);
		setVersionHeader(request);

		String link = url;
		link = StringUtils.replaceText(link, "&apos;", "'");

		String postdata = settings.getString("postdata");
		if (StringUtils.isEmpty(postdata))
			postdata = "";

		if (format.equals("ATOM") || format.equals("XML"))
			request.setContentType("application/atom+xml");
		else
			request.setContentType("application/json");
		send(link, postdata, request, options, httpmethod, false, "");
	}

	/**
	 * Reads link information.
	 *
	 * @param url
	 * @param entitySet
	 * @throws ODataException
	 */
	public void readLinks(String url, String entitySet) throws ODataException
	{
		HttpRequest request = new HttpRequest(settings.getUserAgent(), RsbUtil.getLogger(settings));
		request.setLogger((Logger) settings.getObject("logger"));

		if (!url.endsWith("/"))
			url += "/";
		String link = url + "$links/" + entitySet;
		if (version >= 4)
			link = url + entitySet + "/$ref/";

		String linkformat = "";

		// Reads the body as text. The response content type decides the parser, and a type
		// containing neither "json" nor "xml" parses nothing.
		HttpResult hrResult = send(link, "", request, null, "GET", true, "");
		String contentType = hrResult.session.getContentTypeHeader();
		linkformat = contentType;
		ArrayList list = new ArrayList();
		Hashtable rules = new Hashtable();

		if (linkformat.contains("json"))
		{
			// The rules map both the version 3 "url" property and the version 4 "@odata.id"
			// property, top-level or inside value, to the "uri" output column.
			JsonLinkParser jsonParser = new JsonLinkParser(settings);

			list.add("/json");
			list.add("/json/value");
			rules.put("/json/url", "uri");
			rules.put("/json/value/url", "uri");
			rules.put("/json/[@odata.id]", "uri");
			rules.put("/json/value/[@odata.id]", "uri");

			jsonParser.setStrict(false);
			jsonParser.setRules(rules);
			jsonParser.load(linkformat);
			jsonParser.setPaths(list);
			jsonParser.setBody(hrResult.text);
			jsonParser.parse();
		}
		else if (linkformat.contains("xml"))
		{
			// The XML paths cover version 3 uri elements and version 4 ref elements, whose id
			// attribute becomes "uri".
			XmlLinkParser xmlParser = new XmlLinkParser(settings);
			list.add("/uri");
			list.add("/links/uri");
			list.add("/feed/ref");
			list.add("/ref");

			rules.put("/links/uri", "uri");
			rules.put("/uri", "uri");
			rules.put("/ref@id", "uri");
			rules.put("/feed/ref@id", "uri");

			xmlParser.setStrict(false);
			xmlParser.setRules(rules);
			xmlParser.setContent(linkformat);
			xmlParser.setPaths(list);
			xmlParser.setBody(hrResult.text);
			xmlParser.parse();

		}
	}

	/**
	 * The url is used as given, so it must already end with "/" for the $links or $ref segment to
	 * join correctly.
	 */
	public void addLink(String url, String linkUrl, String targetEntityType) throws ODataException
	{
		setCharset(settings.getString("charset"));

		HttpRequest request = new HttpRequest(settings.getUserAgent(), RsbUtil.getLogger(settings));
		request.setLogger((Logger) settings.getObject("logger"));
		request.setContentType("application/xml");

		String link = url + "$links/" + targetEntityType;
		if (version >= 4)
			link = url + targetEntityType + "/$ref/";
		String method = "POST";

		// A method setting replaces the default POST.
		if (!StringUtils.isEmpty(settings.getString("method")))
			method = settings.getString("method");

		// The link body follows the lowercase format from settings, when set, else the client's own;
		// the client's format stays as it is for later calls.
		String format = StringUtils.orDefault(settings.getString("format"), this.format).toLowerCase();
		// When the chosen format contains neither "json" nor "xml", the body stays empty.
		String body = "";
		if (format.contains("json"))
		{
			request.setContentType("application/json");
			// Below version 4 the JSON body names the target with "url"; at version 4 it uses
			// "@odata.id".
			if (version < 4)
				body = "{ \"url\": \"" + linkUrl + "\" }";
			else
				body = "{ \"@odata.id\": \"" + linkUrl + "\" }";
		}
		else if (format.contains("xml"))
		{
			request.setContentType("application/xml");
			// Below version 4 the target is the text of a uri element; at version 4 it is the id
			// attribute of a ref element.
			if (version < 4)
				body = "<uri xmlns=\"http://schemas.microsoft.com/ado/2007/08/dataservices\">" + linkUrl + "</uri>";
			else
				body = "<ref xmlns=\"http://docs.oasis-open.org/odata/ns/metadata\" id=\"" + linkUrl + "\"/>";
		}
		send(link, body, request, null, method, false, "");
	}

	public void deleteLink(String url, String entitySet) throws ODataException
	{
		setCharset(settings.getString("charset"));

		HttpRequest request = new HttpRequest(settings.getUserAgent(), RsbUtil.getLogger(settings));
		request.setLogger((Logger) settings.getObject("logger"));

		if (!url.endsWith("/"))
			url += "/";
		// At version 4 the target is built from the destinationentityset setting, and the
		// entitySet argument becomes the $id query; for example entity set "Items" with $id "X"
		// gives ".../Items/$ref?$id=X".
		String link = url + "$links/" + entitySet;
		if (version >= 4)
			link = url + settings.getString("destinationentityset") + "/$ref" + (StringUtils.isEmpty(entitySet) ? "" : "?$id=" + entitySet);

		request.setUrl(link);

		send(link, "", request, null, "DELETE", false, "");
	}

	private String validateUrl(String url) throws ODataException
	{
		if (StringUtils.isEmpty(url) || (url.toLowerCase().indexOf("https://") == -1 && url.toLowerCase().indexOf("http://") == -1))
			throw new InvalidRequestException("The url must be a valid http or https url.");
		else
			return url;
	}

	/**
	 * Constructs the request URL.
	 *
	 * @param url
	 * @param sUrlType
	 * @return
	 * @throws ODataException
	 */
	public String buildUrl(String url, String sUrlType) throws ODataException
	{
		// A trailing slash is added except for the id and entityhref types, whose url already
		// names the resource.
		String link = validateUrl(url);
		if (!link.endsWith("/") && !sUrlType.equals("id") && !sUrlType.equals("entityhref"))
			link += "/";

		if (sUrlType.equals("metadata"))
		{
			link = link + "$metadata";

			if (!StringUtils.isEmpty(settings.getString("customurlparams")))
				link = link + "?" + settings.getString("customurlparams");
		}
		else if (sUrlType.equals("insert"))
		{
			// A customUrl setting replaces the whole insert link, including the base.
			if (!StringUtils.isEmpty(settings.getString("customUrl")))
				link = settings.getString("customUrl");
			else
				link = link + StringUtils.encodeUrl(settings.getString("entityset"));
			if (!StringUtils.isEmpty(settings.getString("customurlparams")))
				link = link + "?" + settings.getString("customurlparams");
		}
		else if (sUrlType.equals("search") || sUrlType.equals("id") || sUrlType.equals("entityhref"))
		{
			// A directurl setting is returned as it is, with no query options added.
			if (!StringUtils.isEmpty(settings.getString("directurl")))
			{
				link = settings.getString("directurl");
				return validateUrl(link);
			}

			String expand = "";

			if (!StringUtils.isEmpty(settings.getString("expand")))
			{
				expand = settings.getString("expand");
				// if expand has Inline data just use the expand fields
				if (expand.startsWith("Inline"))
					expand = StringUtils.replaceText(expand.substring(6, expand.length()), ",Inline", "");
			}
			// countmode defaults to "" so the toLowerCase calls below never meet null.
			String countmode = StringUtils.orDefault(settings.getString("count"), "");
			// The id type gets "?" directly, so any query options below follow the entity URL.
			if (sUrlType.equals("id"))
				link = link + "?";
			else if (sUrlType.equals("entityhref"))
				link = link;
			else
			{
				// A search request needs entityset; its name is URL-encoded into the path.
				if (!StringUtils.isEmpty(settings.getString("entityset")))
					link = link + StringUtils.encodeUrl(settings.getString("entityset"));
				else
					throw new InvalidRequestException("Either specify a directurl, or enter the entityset and url to the Odata services file.");

				if (!StringUtils.isEmpty(countmode) && countmode.toLowerCase().equals("countonly"))
					link += "/$count?";
				else
					link += "?";

				// Inline counts use $count=true at version 4 and $inlinecount=allpages below it.
				if (!StringUtils.isEmpty(countmode) && countmode.toLowerCase().equals("inlinecount"))
				{
					if (version >= 4)
						link += "$count=true&";
					else
						link += "$inlinecount=allpages&";
				}

				if (!StringUtils.isEmpty(settings.getString("apply")))
					link += "$apply=" + settings.getString("apply") + "&";

				if (!StringUtils.isEmpty(settings.getString("select")))
				{
					// The select list is sent only when it is shorter than the limit, or the limit
					// is -1; a longer list is left out and the service returns every column.
					int maxLength = getMaxSelectLength();

					if (maxLength == -1 || settings.getString("select").length() < maxLength)
						link += "$select=" + StringUtils.encodeUrl(StringUtils.replaceText(settings.getString("select"), " ", "")) + "&";
				}
				if (!StringUtils.isEmpty(settings.getString("filter")))
					link += "$filter=" + StringUtils.encodeUrl(settings.getString("filter")) + "&";

				// In countonly mode orderby, skip, top and expand are left out, since only a
				// number comes back.
				if (!StringUtils.isEmpty(settings.getString("orderby")) && !countmode.toLowerCase().equals("countonly"))
					link += "$orderby=" + StringUtils.encodeUrl(settings.getString("orderby")) + "&";

				if (!StringUtils.isEmpty(settings.getString("skip")) && !countmode.toLowerCase().equals("countonly"))
					link += "$skip=" + StringUtils.encodeUrl(StringUtils.replaceText(settings.getString("skip"), " ", "")) + "&";
				if (!StringUtils.isEmpty(settings.getString("top")) && !countmode.toLowerCase().equals("countonly"))
					link += "$top=" + StringUtils.encodeUrl(StringUtils.replaceText(settings.getString("top"), " ", "")) + "&";
			}

			if (!StringUtils.isEmpty(expand) && !countmode.toLowerCase().equals("countonly"))
				link += "$expand=" + StringUtils.encodeUrl(expand) + "&";

			if (!StringUtils.isEmpty(settings.getString("customqueryoptions")))
			{
				String val = settings.getString("customqueryoptions");
				// A leading "&" on customqueryoptions is removed, because every option above
				// already ends with "&".
				if (val.startsWith("&"))
					val = val.substring(1);
				link = link + val;
			}

			// customurlparams are appended directly here, with no "?" or "&" added, so the setting
			// must carry its own separators.
			if (!StringUtils.isEmpty(settings.getString("customurlparams")))
				link = link + settings.getString("customurlparams");

			if (!StringUtils.isEmpty(settings.getString("skiptoken")))
				link = link + settings.getString("skiptoken");

			// Removes the last "&"; for example entityset Orders with top 5 gives
			// ".../Orders?$top=5&", which becomes ".../Orders?$top=5".
			if (link.endsWith("&"))
				link = link.substring(0, link.length() - 1);
		}

		return link;
	}

	private int getMaxSelectLength() throws ODataException
	{
		PersistentStore connection = (PersistentStore) settings.getObject("connection");

		// The stored connection value wins unless it equals the default 1000; then the
		// maxselectlength setting, which also defaults to 1000, is used.
		int maxLength = connection.getInt("maxselectlength", 1000);
		if (maxLength == 1000)
			maxLength = StringUtils.parseInt(settings.getString("maxselectlength"), 1000);

		return maxLength;
	}

	private void applyDigestHeader(HttpRequest request, String url) throws ODataException
	{
		// Runs only when usesponlineauth is true and the URL contains "/_api/"; otherwise the
		// request is left unchanged.
		if (StringUtils.parseBoolean(settings.getString("usesponlineauth"), false) && url.indexOf("/_api/") > -1)
		{
			String digestHeaderValue = null;

			PersistentStore connection = (PersistentStore) settings.getObject("connection");

			digestHeaderValue = connection.getString("_persist_digestheader");

			// The digest is fetched again when none is cached or isDigestExpired reports that it
			// is near its end.
			if (StringUtils.isEmpty(digestHeaderValue) || isDigestExpired(connection))
			{
				// Store the digest timestamp
				connection.setString("_persist_digestheader_timestamp", System.currentTimeMillis() + "");

				url = url.substring(0, url.indexOf("/_api/") + 6) + "contextinfo";
				request.setUrl(url);

				HttpSession session = new HttpSession(request);
				HttpClient httpClient = new HttpClient();
				String response = httpClient.readText(session);

				DigestParser dp = new DigestParser();
				dp.load(response);
				if (dp.hasPath("/GetContextWebInformation/FormDigestValue"))
				{
					dp.select("/GetContextWebInformation");
					// From the GetContextWebInformation node, value 1 is the digest and value 0
					// its lifetime in seconds; a missing lifetime is stored as -1.
					digestHeaderValue = dp.getValue(1);
					connection.setString("_persist_digestheader", digestHeaderValue);

					// Store the expiration
					String expiresInSeconds = dp.getValue(0);
					connection.setString("_persist_digestheader_expires", StringUtils.orDefault(expiresInSeconds, "-1"));

				}
			}

			request.addHeader("X-RequestDigest", digestHeaderValue);
		}
	}

	private static boolean isDigestExpired(PersistentStore connection) throws ODataException
	{
		// Check for the digest expiration
		long expirationInMilliseconds = StringUtils.parseLong(connection.getString("_persist_digestheader_expires"), -1L) * 1000;
		long timestamp = StringUtils.parseLong(connection.getString("_persist_digestheader_timestamp"), -1L);

		// Only when both values are known
		if (expirationInMilliseconds >= 0 && timestamp >= 0)
		{
			long digestExpirationInMilliseconds = System.currentTimeMillis() - timestamp;
			// Expired once the age passes 90% of the lifetime or fewer than 10 s remain; for
			// example 1800 s expires after 1,620,000 ms. A stored lifetime of 0 counts as expired
			// right away.
			return digestExpirationInMilliseconds > (0.9 * expirationInMilliseconds) || (expirationInMilliseconds - digestExpirationInMilliseconds) < 10 * 1000;
		}

		return false;
	}

	/**
	 * Runs one HTTP exchange: it adds auth headers, sends data with the verb and, depending on the
	 * count setting and loadIntoText, reads bytes, text or nothing. Known failure statuses become
	 * specific exceptions, and validator errors are thrown after cleanup.
	 */
	private HttpResult send(String sUrl, String data, HttpRequest request, HeaderCollector collector, String verb, boolean loadIntoText, String sUrlType) throws ODataException
	{
		HttpSession session = null;
		HttpResult hrResult = new HttpResult();

		if (StringUtils.parseBoolean(settings.getString("usedotnetspaceescape"), false))
		{
			// When usedotnetspaceescape is on, each "+" becomes "%20"; a URL whose only "+" is its
			// first character is left as it is.
			if (sUrl.indexOf('+') > 0)
				sUrl = sUrl.replace("+", "%20");
		}

		ResponseValidator validator = null;
		try
		{
			if (!StringUtils.isEmpty(settings.getString("token")) || !StringUtils.isEmpty(settings.getString("oauthaccesstoken")))
			{
				ConnectionInfo cinf = settings.getConnectionInfo();
				StringUtils.applyConnectionSetting(settings.getUserAgent(), cinf, false);

				AuthHeaderBuilder.setupConnection(cinf);
				OAuthToken token = OAuthToken.fromConnection(cinf);
				token.loadFrom(settings);

				// A header is built for POST first; GET replaces it with one built for GET, in
				// which "Bearer" can be changed to "bearer" when UseLowerCaseForBearerToken is
				// set.
				request.setAuthorization(AuthHeaderBuilder.buildAuthHeader(token, "POST", sUrl));
				if (verb.equals("GET"))
				{
					boolean useLowerCaseForBearer = StringUtils.parseBoolean(settings.getString("UseLowerCaseForBearerToken"), false);
					String authToken = AuthHeaderBuilder.buildAuthHeader(token, "GET", sUrl);
					if (useLowerCaseForBearer &&
							authToken.startsWith("Bearer"))
					{
						authToken = "b" + authToken.substring(1);
					}
					request.setAuthorization(authToken);
				}
			}

			request.setUrl(sUrl);
			hrResult.session = session = new HttpSession(request);

			// The request body is loaded before sending; callers pass "" when there is none.
			session.loadFile(data);
			if (collector != null)
			{
				// Response headers go to the collector only when addHeadersToOutput is true, but a
				// validator is attached whenever a collector is given.
				if (StringUtils.parseBoolean(settings.getString("addHeadersToOutput"), false))
				{
					collector.setEnabled(true);
					collector.collect(session);
					collector.setUrl(sUrl);
				}
				validator = new ResponseValidator(collector, session, settings.getString("requireheader"));
				validator.setCharset(charset);
			}
			String countmode = settings.getString("count");
			// countonly takes priority over loadIntoText, so a text-reading call still returns raw
			// bytes in that mode and hrResult.text stays null.
			if (!StringUtils.isEmpty(countmode) && countmode.toLowerCase().equals("countonly"))
			{
				HttpClient httpclient = new HttpClient();
				hrResult.bytes = httpclient.readBytes(session, verb);
			}
			else if (loadIntoText)
			{
				HttpClient httpclient = new HttpClient();
				hrResult.text = httpclient.readBody(session, verb, settings.getString("charset"));
			}
			else
			{
				session.send(verb);
			}
		}
		catch (ODataException mEx)
		{
			// A failure before the session exists, such as in the token setup, is raised as it is.
			if (session == null)
				throw mEx;
			// A 404 on an entity-id request becomes EntityNotFoundException, so update and delete
			// callers can tell a missing entity from other failures.
			if (session.getStatusCode() == 404 && "id".equals(sUrlType))
				throw new EntityNotFoundException(StringUtils.textOf(mEx));

			// A 401 is reported with code "401" only when the configured refresh header holds the
			// configured value. Otherwise it falls through to the keynotfoundmessage check and the
			// rethrow, and in that case the 429, 403 and timeout checks are skipped.
			if (!StringUtils.isEmpty(settings.getString("refreshTokenHeaderName")) && !StringUtils.isEmpty(settings.getString("refreshTokenHeaderValue")) && session.getStatusCode() == 401)
			{
				String headerKey = settings.getString("refreshTokenHeaderName").toLowerCase();
				String headerValue = settings.getString("refreshTokenHeaderValue");
				String value = StringUtils.textOf(session.getResponseHeaders().get(headerKey));

				if (StringUtils.containsText(value, headerValue, true))
				{
					throw new NamedStringPair("401", StringUtils.textOf(mEx));
				}
			}
			else
			{
				if (!StringUtils.isEmpty(settings.getString("retryHeaderTimeToWaitName")) && session.getStatusCode() == 429)
				{
					// For 429, the wait header named by retryHeaderTimeToWaitName (looked up in
					// lowercase) is turned into milliseconds. UnixMilliTimeStamp subtracts the
					// current time in ms, UnixTimeStamp subtracts it in seconds and multiplies by
					// 1000, and a wait of zero or less is not set.
					Hashtable headers = session.getResponseHeaders();
					// The exception is thrown even when no wait could be set, so callers can retry
					// with their own delay.
					RetryableException rex = new RetryableException("429", StringUtils.textOf(mEx));
					//load up RetryHeader params if provided
					if (StringUtils.equalsIgnoreCase(settings.getString("retryHeaderTimeUnit"), "UnixMilliTimeStamp"))
					{
						//find the difference between now and the unix extended timestamp
						int tts = (int) (StringUtils.parseLong(StringUtils.textOf(headers.get(settings.getString("retryHeaderTimeToWaitName").toLowerCase())), 0L) - ServiceContext.current().nowMillis());

						//a negative tts means start immediately
						if (tts > 0)
							rex.setRetryAfter(tts);

					}
					else if (StringUtils.equalsIgnoreCase(settings.getString("retryHeaderTimeUnit"), "UnixTimeStamp"))
					{
						//find the difference between now and the unix timestamp
						int tts = (int) (StringUtils.parseLong(StringUtils.textOf(headers.get(settings.getString("retryHeaderTimeToWaitName").toLowerCase())), 0L) - ServiceContext.current().nowSeconds());

						//a negative tts means start immediately
						if (tts > 0)
							rex.setRetryAfter(tts * 1000);

					}
					else
					{
						//Assume int
						int tts = StringUtils.parseInt(StringUtils.textOf(headers.get(settings.getString("retryHeaderTimeToWaitName").toLowerCase())), 0);
						//if zero, then currently, we don't act
						if (tts > 0)
						{
							//by default, the time is in milliseconds but it may have been set in seconds
							if (StringUtils.isEmpty(settings.getString("retryHeaderTimeUnit")) || StringUtils.equalsIgnoreCase(settings.getString("retryHeaderTimeUnit"), "MilliSecond"))
							{
								// A plain number is in milliseconds when the unit is unset or
								// MilliSecond; for example "250" waits 250 ms.
								rex.setRetryAfter(tts);
							}
							else if (StringUtils.equalsIgnoreCase(settings.getString("retryHeaderTimeUnit"), "Second"))
							{
								// With the Second unit, "5" becomes 5000 ms; any other unit leaves
								// no wait set.
								rex.setRetryAfter(tts * 1000);
							}
						}
					}

					throw rex;
				}

				if (session.getStatusCode() == 403
						&& StringUtils.containsText(StringUtils.textOf(mEx), "The security validation for this page is invalid and might be corrupted.", true))
				{
					// For this 403 text, the stored digest lifetime is set to "0", so
					// isDigestExpired makes the next applyDigestHeader fetch a new digest before
					// the retry.
					RetryableException rex = new RetryableException("403", StringUtils.textOf(mEx));

					//get the persistent store and set the _persist_digestheader_expires to zero
					PersistentStore connection = (PersistentStore) settings.getObject("connection");
					connection.setString("_persist_digestheader_expires", "0");

					throw rex;
				}

				// Only text-reading calls map a status 0 whose message mentions "timeout" to a 500
				// timeout error.
				if (loadIntoText && session.getStatusCode() == 0 && StringUtils.containsText(StringUtils.textOf(mEx), "timeout", true))
				{
					// Read Timeout exception return 0 as code
					throw ErrorFactory.create("500", "The operation has Timed Out, try giving a higher value to the connection property Timeout or set it to 0 to wait indefinitely.", new Object[0]);
				}
			}

			// Each non-empty keynotfoundmessage that occurs in the error text, ignoring case,
			// turns the failure into EntityNotFoundException.
			for (int i = 0; i < settings.count("keynotfoundmessage"); i++)
			{
				String msg = settings.getIndexed("keynotfoundmessage", i);
				if (!StringUtils.isEmpty(msg) && StringUtils.containsText(StringUtils.textOf(mEx), msg, true))
				{
					throw new EntityNotFoundException(StringUtils.textOf(mEx));
				}
			}
			throw mEx;
		}
		catch (Exception ex)
		{
			// Other exceptions become InvalidRequestException with the same text; an exact
			// "Interrupted." message is not raised, and the partly filled result is returned.
			String err = StringUtils.textOf(ex);
			if (!err.equals("Interrupted."))
				throw new InvalidRequestException(err);
		}
		finally
		{
			// Runs whenever a session was created, on success and on failure, before the validator
			// result is checked.
			if (session != null)
				session.reset();
		}
		if (validator != null && validator.error != null)
			throw validator.error;

		return hrResult;
	}

	private void setCharset(String charset)
	{
		if (!StringUtils.isEmpty(charset))
			this.charset = charset;
	}

	private String getLink(ODataSettings settings) throws ODataException
	{
		// An unset link setting becomes "" for the payload builder.
		if (!StringUtils.isEmpty(settings.getString("link")))
			return settings.getString("link");
		else
			return "";
	}

	protected void parseProperties() throws ODataException
	{
		int nameCount = settings.count("propertyname");
		int valueCount = settings.count("propertyvalue");
		int typeCount = settings.count("propertytype");

		String pname, ptype;

		// The three indexed lists must have equal lengths; the counts are joined without
		// separators, so 2, 2 and 1 read "221".
		if (nameCount != valueCount || valueCount != typeCount)
			throw new InvalidRequestException("The number of property names, values, and types are not equal. " + nameCount + valueCount + typeCount);

		for (int i = 0; i < nameCount; i++)
		{
			ODataProperty prop = new ODataProperty();
			pname = settings.getIndexed("propertyname", i);
			ptype = settings.getIndexed("propertytype", i);
			prop.value = settings.getIndexed("propertyvalue", i);

			// Only the text "null" together with a true propertyisnull at the same index becomes a
			// Java null; otherwise "null" is sent as text.
			if (StringUtils.equalsIgnoreCase(prop.value, "null") && StringUtils.parseBoolean(settings.getIndexed("propertyisnull", i), false))
				prop.value = null;

			if (ptype.indexOf("#Collection(") == 0)
			{
				prop.name = pname;
				prop.type = ptype;

				properties.put(prop.name, prop);

				// A String collection given as plain text becomes a JSON array; for example "a,b"
				// becomes ["a","b"]. Text that already contains "[" is kept. The table already
				// holds prop, so the change is seen there.
				if (ptype.indexOf("String") > 0 && !StringUtils.isEmpty(prop.value) && !prop.value.contains("["))
				{
					StringBuilder collection = new StringBuilder();
					collection.append("[");
					String[] sItems = StringUtils.split(prop.value, ",");
					for (String s : sItems)
						collection.append("\"").append(s).append("\"").append(",");
					collection.setLength(collection.length() - 1);
					collection.append("]");
					prop.value = collection.toString();
				}
			}
			else if (ptype.indexOf("Edm.") != 0 && pname.indexOf('.') > 0)
			{
				// nested property: names are separated by '.', types by '|'
				String[] types = StringUtils.splitToArray(ptype, true, '|');
				// For example the name "Address.City" with the type "NS.Address|Edm.String" reuses
				// or creates Address at the top level, then adds City with type Edm.String under
				// its children.
				String[] values = StringUtils.splitToArray(pname, true, '.');
				ODataProperty last = null;
				// Only the shorter of the two lists is walked. If it has one element, last stays
				// null and the property is skipped.
				int j = types.length < values.length ? types.length : values.length;
				int k = 0;
				for (; k < j - 1; k++)
				{
					String sVal = values[k];
					if (last == null && properties.containsKey(sVal))
						last = properties.get(sVal);
					else if (last == null)
					{
						last = new ODataProperty();
						last.name = sVal;
						last.type = types[k];
						last.children = new Hashtable<>();
						properties.put(last.name, last);
					}
					else if (last.children.containsKey(sVal))
						last = last.children.get(sVal);
					else
					{
						ODataProperty newProp = new ODataProperty();
						newProp.name = sVal;
						newProp.type = types[k];
						newProp.children = new Hashtable<>();
						last.children.put(newProp.name, newProp);
						last = newProp;
					}
				}
				if (last == null)
					continue;
				// After the loop k is j-1, so the last paired name and type describe the leaf.
				String t = types[k];

				prop.name = values[k];
				// The leaf type is cut to start at "Edm."; for example "NS.Edm.String" becomes
				// "Edm.String".
				if (t.indexOf("Edm.") > -1)
					prop.type = t.substring(t.indexOf("Edm."));
				else
					prop.type = t;
				last.children.put(prop.name, prop);
			}
			else if (ptype.indexOf("Edm.") != 0 && ptype.indexOf("Edm.") > -1)
			{
				// custom type based on an Edm type
				if (format.equals("JSON"))
					prop.value = settings.getIndexed("propertyvalue", i);
				prop.name = pname;
				// The type keeps the text before ".Edm." and the property is flagged custom; for
				// example "NS.Money.Edm.Decimal" gives "NS.Money".
				prop.type = ptype.substring(0, ptype.indexOf(".Edm."));
				prop.customType = true;
				properties.put(prop.name, prop);
			}
			else
			{
				// A plain Edm-typed or untyped property is stored with its name and type as given.
				prop.name = settings.getIndexed("propertyname", i);
				prop.type = settings.getIndexed("propertytype", i);
				properties.put(prop.name, prop);
			}
		}
	}

	private void setAcceptHeader(HttpRequest request) throws ODataException
	{
		// Accept headers are added unless appendAcceptHeader parses to false; an empty or unknown
		// format adds none.
		if (StringUtils.parseBoolean(settings.getString("appendAcceptHeader"), true))
			if (format.equals("ATOM") || format.equals("XML"))
				request.addHeader("accept", "application/atom+xml,application/atomsvc+xml,application/xml");
			else if (format.equals("JSON"))
			{
				if (version >= 4)
					request.addHeader("accept", "application/json" + (useIdUrl ? ";odata.metadata=full" : ""));
				else
					request.addHeader("accept", "application/json" + (useIdUrl ? ";odata=verbose" : ""));
			}
	}

	private void setVersionHeader(HttpRequest request) throws ODataException
	{
		// Version 4 and above sends only OData-MaxVersion; from 2 up to below 4 both data service
		// version headers carry the same value, for example "3.0" for 3.5; below 2, including
		// auto, sends none.
		if (version >= 4)
			request.addHeader("OData-MaxVersion", "4.0");
		else if (version >= 2 && version < 4)
		{
			request.addHeader("MaxDataServiceVersion", getVersionString(version));
			request.addHeader("MinDataServiceVersion", getVersionString(version));
		}
	}

	public String getVersionString(double version)
	{
		String v = "4.0";
		// In this file the argument is always the version field, so 3.5 gives "3.0", 1 gives "1.0"
		// and auto (-1) gives "auto".
		if (version >= 4)
			v = "4.0";
		else if (this.version >= 3 && this.version < 4)
			v = "3.0";
		else if (this.version >= 2 && this.version < 3)
			v = "2.0";
		else if (this.version >= 1)
			v = "1.0";
		else
			v = "auto";
		return v;
	}

	public void setVersion(String sVal) throws ODataException
	{
		if (!StringUtils.isEmpty(sVal))
		{
			// Text after ";" is dropped, so "4.0;NetFx" is read as 4.0. An empty value leaves the
			// version unchanged.
			if (sVal.indexOf(';') > 0)
				sVal = sVal.substring(0, sVal.indexOf(';'));

			if (sVal.equalsIgnoreCase("auto"))
				version = -1;
			else
				version = StringUtils.parseDouble(sVal, 3, Locale.US);

			log(8, "Detected ODataVersion set to: " + (version == -1 ? "Auto" : ("" + version)));
		}
	}

	public void setFormat(String s) throws ODataException
	{
		// JSON and XML are kept in uppercase, as other code compares them. "ATOM" in any case maps
		// to XML, and anything else leaves format unchanged.
		if (s.toUpperCase().equals("JSON") || s.toUpperCase().equals("XML"))
			format = s.toUpperCase();
		else if (s.toUpperCase().equals("ATOM"))
			format = "XML";
	}

	protected void log(int level, String message) throws ODataException
	{
		// Writes only when logfile and verbosity are set and verbosity is at least the level; for
		// example a verbosity of 3 skips the level-8 message from setVersion.
		if (!StringUtils.isEmpty(settings.getString("logfile")) && !StringUtils.isEmpty(settings.getString("verbosity")))
			if (StringUtils.parseInt(settings.getString("verbosity"), 1) >= level)
				LogManager.getLogger(settings.getString("logfile")).write(StringUtils.parseInt(settings.getString("verbosity"), 1), message);
	}

	private boolean isValidWriteStatus(HttpSession session) throws ODataException
	{
		String statusCodes =  settings.getString("validwritestatuscodes");
		// With no list configured, every status counts as a successful write.
		if (StringUtils.isEmpty(statusCodes))
			return true;

		String sStatusCode = session.getStatusCode()+"";
		// The setting is a comma list; for example "200,204" accepts a 204 and rejects a 404.
		String[] arrStatusCodes = StringUtils.splitToArray(statusCodes, true, ",", true);
		for (String statusCode : arrStatusCodes)
		{
			if (sStatusCode.equals(statusCode))
				return true;
		}
		return false;
	}	
}
