/*
 * Holds one license feature's details, built either from an LmxFeatureInfo record or from a
 * LicenseInformation object, and turns them into display text for type, expiry, borrow time and
 * status. Both constructors copy the fields and start the four-hour return timer. They then parse
 * the comment field into an option map, an evaluation flag and an order id. Equality and hashing
 * use only the feature id and the major version.
 */
package com.zalvevio.baseimplementation.license;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.client.thin.model.LicenseInformation;
import com.xformation.lmx.LmxFeatureInfo;

import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.slf4j.Logger;

public final class LicenseFeature
{

	/**
	 * Length of the return window: renew sets returnTime to the current instant plus this span.
	 */
	private static final Duration TIMER = Duration.ofHours(4);

	private static final Logger LOGGER = ClcLogger.LifeCycle;
	public static final int TYPE_UNDEFINED = -1;
	public static final int TYPE_LOCAL = 0;
	public static final int TYPE_NETWORK = 1;
	public static final int TYPE_BORROW = 2;
	public static final int TYPE_GRACE = 3;
	public static final int TYPE_TRIAL = 4;
	public static final int TYPE_PROTECTION = 5;

	private Instant returnTime;

	/**
	 * These equal the literals -1 and -2 that getExpireString and getStatusString compare expires
	 * against for local and network licenses.
	 */
	public static final int EXPIRED_OR_ERROR = -1;
	public static final int NO_EXPIRATION = -2;

	private int majorVersion;
	private int minorVersion;
	private int borrowPeriod;
	private int expires;
	private int type;
	private boolean evaluation = false;
	private boolean lost = false;
	private Map<String, String> options;
	private String path;
	private String endDate;
	private String featureName;
	private String featureId;
	private String licensee;
	private String comment;
	private String orderId = "";

	public LicenseFeature(LmxFeatureInfo featureInfo, int expires)
	{
		// On this path both featureId and featureName come from the record's feature name.
		featureId = featureInfo.getFeatureName();
		this.expires = expires;
		endDate = featureInfo.getEndDate();
		featureName = featureInfo.getFeatureName();
		path = featureInfo.getPath();
		borrowPeriod = featureInfo.getBorrowHours();
		type = featureInfo.getLicenseType().getValue();
		licensee = featureInfo.getLicensee();
		comment = featureInfo.getComment();
		majorVersion = featureInfo.getMajorVer();
		minorVersion = featureInfo.getMinorVer();
		renew();
		options = new HashMap<String, String>();
		// This must run after options is created, because the parser writes into the map.
		parseCommentField();
	}


	/**
	 * This constructor does not set endDate, so it stays null.
	 */
	public LicenseFeature(LicenseInformation licenseInformation)
	{
		featureId = licenseInformation.getFeatureId();
		expires = licenseInformation.getExpires();
		featureName = licenseInformation.getFeatureName();
		path = licenseInformation.getPath();
		borrowPeriod = licenseInformation.getBorrowPeriod();
		type = licenseInformation.getType();
		licensee = licenseInformation.getLicensee();
		comment = licenseInformation.getComment();
		majorVersion = licenseInformation.getMajorVersion();
		minorVersion = licenseInformation.getMinorVersion();
		options = new HashMap<>();
		renew();
		parseCommentField();
	}

	private void parseCommentField()
	{
		LOGGER.info("Parsing options for license feature: " + featureName);
		// the comment field holds tokens separated with the pipe symbol "|"; key=value tokens become options
		LOGGER.info(comment);
		// The comment must be non-null. StringTokenizer skips empty tokens, so "a=1||b" yields two
		// tokens, and each token is trimmed before matching.
		StringTokenizer t = new StringTokenizer(comment, "|");
		while (t.hasMoreTokens())
		{
			String token = t.nextToken().trim();
			if (token.contains("="))
			{
				// The key ends at the first '=', so "x=a=b" stores key "x" with value "a=b", and a
				// repeated key keeps its last value. For "type=evaluation|id=42", options gets
				// both pairs, evaluation becomes true and orderId becomes "42".
				String key = token.substring(0, token.indexOf('='));
				String value = token.substring(token.indexOf('=') + 1, token.length());
				options.put(key, value);
			}
			LOGGER.info(token);
			if (token.equals("type=evaluation") || token.equals("type=extended evaluation"))
			{
				LOGGER.info("Setting evaluation to true");
				evaluation = true;
			}
			if (token.startsWith("id="))
			{
				orderId = token.substring(token.indexOf("=") + 1, token.length());
				LOGGER.info("OrderId: " + orderId);
			}

		}
	}

	public String getFeatureName()
	{
		return featureName;
	}

	public String getFeatureId()
	{
		return featureId;
	}

	public int getMajorVersion()
	{
		return majorVersion;
	}

	public int getMinorVersion()
	{
		return minorVersion;
	}

	public int getBorrowPeriod()
	{
		return borrowPeriod;
	}

	public String getLicensee()
	{
		return licensee;
	}

	public Instant getReturnTime()
	{
		return returnTime;
	}

	public void renew()
	{
		returnTime = Instant.now().plus(TIMER);
	}

	/**
	 * borrowPeriod is in hours; a zero or negative period shows as "-".
	 */
	public String getBorrowString()
	{
		if (borrowPeriod > 0)
			return BorrowPeriod.getPeriodString(borrowPeriod);
		else
			return "-";
	}

	public String getExpireString()
	{
		String defaultExpireString = "Undefined";
		// For local and network types the value is in hours: 5 → "5 Hours", 50 → "2 Days" by
		// integer division, 0 → "Less than an hour", -1 → "Expired", -2 → "Never", and other
		// negatives → "Undefined". Borrowed licenses treat any negative as expired, while grace
		// and trial print the raw number.
		switch (type)
		{
			case TYPE_LOCAL :
			case TYPE_NETWORK :
			{
				if (expires > 0)
				{
					if (expires < 24)
						return expires + " Hours";
					else
						return (expires / 24) + " Days";
				}
				else if (expires == 0)
					return "Less than an hour";
				else if (expires == -1)
					return "Expired";
				else if (expires == -2)
					return "Never";
				else
					return defaultExpireString;
			}
			case TYPE_BORROW :
			{
				if (expires < 0)
					return "Expired";
				else if (expires == 0)
					return "Less than an hour";
				else
					return "about " + expires + " hour(s)";
			}
			case TYPE_GRACE :
			{
				return "" + expires;
			}
			case TYPE_PROTECTION :
			{
				return "-";
			}
			case TYPE_TRIAL :
			{
				return expires + " days";
			}
			default :
			{
				return defaultExpireString;
			}
		}
	}

	public String getLicenseTypeString()
	{
		try
		{
			switch (type)
			{
				case TYPE_UNDEFINED :
					return "Undefined";
				case TYPE_LOCAL :
					// The evaluation flag comes only from the type token in the comment field.
					if (isEvaluation())
						return "Local Evaluation License";
					else
						return "Local License";
				case TYPE_NETWORK :
					return "Network (" + path + ")";
				case TYPE_BORROW :
					return "Borrowed";
				case TYPE_GRACE :
					return "Grace";
				case TYPE_PROTECTION :
					return "Local (Protection)";
				case TYPE_TRIAL :
					return "Trial";
				default :
					return "Undefined";
			}
		}
		catch (Exception e)
		{
			LOGGER.error("", e);
			return "";
		}
	}

	/**
	 * Borrowing is allowed for network features only, so the test is the same as isNetwork.
	 */
	public boolean canBorrow()
	{
		return type == TYPE_NETWORK;
	}

	public boolean isNetwork()
	{
		return type == TYPE_NETWORK;
	}

	public boolean isBorrowed()
	{
		return type == TYPE_BORROW;
	}

	public String getStatusString()
	{
		// For local and network types only exactly -1 counts as expired, so -2 (no expiration) is
		// valid. Borrowed features expire at any negative value, and every other type reports
		// "Valid".
		if ((type == TYPE_LOCAL || type == TYPE_NETWORK) && expires == -1)
		{
			return "Expired";
		}
		if (type == TYPE_BORROW && expires < 0)
			return "Expired";
		return "Valid";
	}

	public boolean isEvaluation()
	{
		return evaluation;
	}

	public boolean isLost()
	{
		return lost;
	}

	public void setLost(boolean lost)
	{
		this.lost = lost;
	}

	public boolean containsOption(String key)
	{
		return options.containsKey(key);
	}

	public String getOption(String key)
	{
		return options.get(key);
	}


	public String getPath()
	{
		return path;
	}

	public String getComment()
	{
		return comment;
	}

	public int getExpires()
	{
		return expires;
	}

	public int getType()
	{
		return type;
	}

	public final String getEndDate()
	{
		return endDate;
	}

	/**
	 * Returns a copy, so callers can change the map without touching this feature's options.
	 */
	public Map<String, String> getOptionMap()
	{
		Map<String, String> newMap = new HashMap<String, String>();
		newMap.putAll(options);
		return newMap;
	}

	@Override
	public int hashCode()
	{
		// Uses the same two fields as equals, which keeps the hash consistent with it. Minor
		// version, type and expiry are ignored, so two features that differ only in those are
		// equal.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((featureId == null) ? 0 : featureId.hashCode());
		result = prime * result + majorVersion;
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		LicenseFeature other = (LicenseFeature) obj;
		if (featureId == null)
		{
			if (other.featureId != null)
				return false;
		}
		else if (!featureId.equals(other.featureId))
			return false;
		if (majorVersion != other.majorVersion)
			return false;
		return true;
	}


	public String getOrderId()
	{
		return orderId;
	}

}
