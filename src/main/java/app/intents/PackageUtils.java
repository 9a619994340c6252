package app.intents;

/**
 * RalmeRa - Package Utils
 * 
 */
public class PackageUtils {

	/**
	 * True for the package that InitSdkHandler stored in the SDK config.
	 */
	public static boolean isCiaPackage(String packageName) {
		
		return packageName != null && packageName.equals(SdkManager.getConfig().getPackageName());
		
	}
	
}
