/*
 * Supplies fixed release metadata by overriding each getter of the base release-info class to
 * return a static constant. Its main method hands this class to a viewer, which presents the data
 * through showInfo, or through showText when the first argument is -t.
 */
package dravovo;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo {

	/**
	 * Every call returns this same shared Date instance, so a caller that changes it alters what
	 * later calls see.
	 */
	private static Date buildDate = new Date(1523564372469L);

	@Override
	public Date getBuildDate() {
		return buildDate;
	}

	private static String project = "DravoVo";

	@Override
	public String getProject() {
		return project;
	}

	private static String buildTimeStamp = "20180412-2219";

	@Override
	public String getBuildTimeStamp() {
		return buildTimeStamp;
	}

	private static String copyright = "Example Vendor GmbH.";

	@Override
	public String getCopyright() {
		return copyright;
	}

	private static String mail = "office@vendor.example";

	@Override
	public String getMail() {
		return mail;
	}

	private static String version = "TS-3.3.0-SNAPSHOT";

	@Override
	public String getVersion() {
		return version;
	}

	private static String buildRevision = "0";

	@Override
	public String getBuildRevision() {
		return buildRevision;
	}

	private static String company = "Example Vendor GmbH.";

	@Override
	public String getCompany() {
		return company;
	}

	private static String buildHost = "jenkins 10.10.8.68";

	@Override
	public String getBuildHost() {
		return buildHost;
	}

	private static String buildNumber = "501";

	@Override
	public String getBuildNumber() {
		return buildNumber;
	}

	private static String home = "http://www.vendor.example";

	@Override
	public String getHome() {
		return home;
	}

	public static void main(final String[] args) throws Exception {
		// The length check runs first so that args[0] is never read from an empty array. Text
		// output is chosen only when the first argument equals "-t" exactly, and later arguments
		// are ignored.
		if ((args.length == 0) || !args[0].equals("-t")) {
			final JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showInfo();
		} else {
			final JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showText();
		}
	}
}
