/*
 * Rewrites the app module's AndroidManifest.xml and the launcher activity's source file in place
 * when the task runs. The manifest is read twice: once as text that is edited with string
 * replacement, and once as a DOM tree that only decides which edits are needed. The edited text is
 * then written back over the file. Along the way, an application class already named in the
 * manifest is handed to InstrumentProfileUtil, and the launcher activity's file is located. The
 * second stage then inserts a start call after each setContentView line of that file.
 */
package com.dorrerio.nv.gradle;

import com.android.build.gradle.BaseExtension;
import com.dorrerio.nv.profile.InstrumentProfileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.gradle.api.DefaultTask;
import org.gradle.api.GradleException;
import org.gradle.api.tasks.TaskAction;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class NvIntegrationTask extends DefaultTask {

    /**
     * Null until greet first assigns it; the integration body below runs only while it is null.
     */
    NVPluginExtension extension = null;
   /**
    * Package attribute of the manifest element, used to qualify relative names such as ".App".
    */
   String pkgName = "";
   @TaskAction
    public void greet() {
        System.out.println("greet called here");

       if(extension == null) {
           extension = getProject().getExtensions().findByType(NVPluginExtension.class);
           BaseExtension android = (BaseExtension) getProject().getExtensions().getByName("android");

           System.out.println("transform methods called here");
           String path = "";
           String path2 ="";
           String LaunchActivitypath="";
           try {
               // java.io.File resolves this relative path against the JVM working directory, not
               // the Gradle project directory.
               File file = new File("app/src/main/AndroidManifest.xml");
               path = file.getAbsolutePath();
               System.out.println("path 1 " +path);

               Reader fileReader = new FileReader(path);
               BufferedReader bufReader = new BufferedReader(fileReader);
               StringBuilder sb = new StringBuilder();
               // Each line is rejoined with "\n", so the text written back uses \n endings and
               // always ends with one, whatever the file had.
               String line = bufReader.readLine();
               while (line != null) {

                   sb.append(line).append("\n");
                   line = bufReader.readLine();

               }
               String xml2String = sb.toString();
               try {

                   String data = FileUtils.readFileToString(new File("app/src/main/AndroidManifest.xml"));
                   DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                   // do not resolve external entities while reading the manifest
                   dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                   dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                   dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                   dbFactory.setExpandEntityReferences(false);
                   DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();



                   // The default factory is not namespace aware, so attributes are looked up below
                   // by their literal qualified names such as "android:name".
                   Document doc = dBuilder.parse(new File("app/src/main/AndroidManifest.xml"));
                   NodeList pkg = doc.getElementsByTagName("manifest");
                   // If several manifest elements carry a package attribute the last one wins;
                   // with none, pkgName stays empty.
                   for (int x = 0; x < pkg.getLength(); x++) {
                       Element element1 = (Element) pkg.item(x);
                       if (element1.hasAttribute("package"))
                           pkgName = element1.getAttribute("package");
                   }

                   // The DOM is never updated by the text edits below, so every check sees the
                   // manifest as it was on disk.
                   NodeList appPermissions = doc.getElementsByTagName("uses-permission");
                   String indentString = "\n\t";
                   // If the manifest has no "<application", indexOf gives -1 and substring throws.
                   // The catch below then fails the task and the manifest is not written back.
                   int endIndex = data.indexOf("<application");
                   int startIndex = data.substring(0, endIndex).lastIndexOf("\n");

                   String tmp = data.substring(startIndex, endIndex);
                   if (tmp.trim().length() == 0) {
                       indentString = tmp;
                   }

                   String[] requiredPermissions = {
                           "ACCESS_NETWORK_STATE", "ACCESS_FINE_LOCATION", "ACCESS_COARSE_LOCATION", "INTERNET", "ACCESS_WIFI_STATE",
                           "SET_ORIENTATION", "READ_PHONE_STATE", "WAKE_LOCK", "RECEIVE_BOOT_COMPLETED", "DEVICE_POWER"
                   };

                   // For each of the ten required permissions the inner loop scans every
                   // uses-permission element; j reaching the list length means no match was found.
                   for (int i = 0; i < requiredPermissions.length; i++) {
                       int j;
                       for (j = 0; j < appPermissions.getLength(); j++) {
                           Element permission = (Element) appPermissions.item(j);
                           if (permission.hasAttribute("android:name") &&
                                   permission.getAttribute("android:name").equals("android.permission." + requiredPermissions[i]))
                               break;
                       }
                       if (j == appPermissions.getLength()) {
                           System.out.println("Adding permission - " + requiredPermissions[i]);
                           // Each missing permission goes just before "<application", so
                           // successive insertions stack in array order; a manifest declaring only
                           // INTERNET gets the other nine added. String.replace edits every
                           // occurrence of that text, not only the element tag.
                           xml2String = xml2String.replace("<application", "<uses-permission android:name=\"android.permission." + requiredPermissions[i] + "\"/>\n\n <application");
                       }
                   }



                   //Code to check whether application already has application class and add if not there.
                   NodeList tags = doc.getElementsByTagName("application");
                   if ((tags != null) && (tags.getLength() != 0)) {
                       Element application = (Element) tags.item(0);
                       // With no android:name the library's application class is set; otherwise
                       // the existing class stays in the manifest and only its fully qualified
                       // name is recorded.
                       if (!application.hasAttribute("android:name")) {
                           xml2String = xml2String.replace("<application", "<application \n android:name=\"com.dorrerio.nvcap.app.NvApplication\"");
                       } else {
                           if (!application.getAttribute("android:name").contains("NvApplication")) {
                               // A leading dot is resolved against the manifest package, so
                               // package com.example with ".App" records "com.example.App". A name
                               // already containing NvApplication is neither replaced nor
                               // recorded.
                               if (application.getAttribute("android:name").startsWith(".")) {
                                   InstrumentProfileUtil.setApplicationClassName(pkgName + application.getAttribute("android:name"));
                               } else {
                                   InstrumentProfileUtil.setApplicationClassName(application.getAttribute("android:name"));
                               }
                           }
                       }
                   }

                   // Code to write services and authURL meta data
                   NodeList metaDataTags = doc.getElementsByTagName("meta-data");
                   int j;
                   // j ends equal to the count only when no meta-data is named nvAuthUrl. In that
                   // case, two service declarations and the nvAuthUrl meta-data are inserted
                   // before "</application>" with a placeholder value.
                   for (j = 0; j < metaDataTags.getLength(); j++) {
                       Element metaData = (Element) metaDataTags.item(j);
                       if (metaData.hasAttribute("android:name") &&
                               metaData.getAttribute("android:name").equals("nvAuthUrl"))
                           break;
                   }
                   if (j == metaDataTags.getLength()) {
                       xml2String = xml2String.replace("</application>", " \n" +
                               " <service android:name=\"com.dorrerio.nvcap.service.NvBackGroundService\" /> " +

                               "           \n" +
                               "\n" +
                               "     <service   android:name=\"com.dorrerio.nvcap.service.AndroidCrashService\" " +

                               " \n" +
                               "\n" +
                               "    android:exported=\"false\" \n" +
                               "\n" +
                               "    android:process=\":servce\" />" +
                               "\n" +
                               "\n" +
                               "<meta-data " +

                               " android:name=\"nvAuthUrl\" \n" +
                               "android:value=\"http://203.0.113.10:9014/rum/auth?op=accountAuth\" /> \n" +
                               " </application>");
                   }
                   // This runs every time but only finds the placeholder inserted just above.
                   // authURL must be non-null: replace throws on null, and the catch then fails
                   // the task.
                   xml2String = xml2String.replace("http://203.0.113.10:9014/rum/auth?op=accountAuth", extension.authURL );

                   // Locate the source file of the launcher activity

                   NodeList activityTags = doc.getElementsByTagName("activity");
                   // Every activity is checked and the path is overwritten on each match, so with
                   // several launcher activities the last in document order is used; with none,
                   // LaunchActivitypath stays empty.
                   for (int k = 0; k < activityTags.getLength(); k++) {
                       Element activity = (Element) activityTags.item(k);
                       String location = activity.getAttribute("android:name");
                       NodeList intent = activity.getElementsByTagName("intent-filter");
                       if ((intent != null) && (intent.getLength() != 0)) {
                           Element intentFilter = (Element) intent.item(0);
                           // Only the first category of the first intent-filter is compared, so a
                           // LAUNCHER category listed after another category is not detected.
                           NodeList category = intentFilter.getElementsByTagName("category");
                           if ((category != null) && (category.getLength() != 0)) {
                               Element firstCategory = (Element) category.item(0);
                               if (firstCategory.getAttribute("android:name").equals("android.intent.category.LAUNCHER")) {
                                   // A name starting with '.' is qualified with the manifest
                                   // package, the same way as the application class.
                                   if (location.charAt(0) == '.') {
                                       NodeList manifest = doc.getElementsByTagName("manifest");
                                       if ((manifest != null) && (manifest.getLength() != 0)) {
                                           Element manifestElement = (Element) manifest.item(0);
                                           if (manifestElement.hasAttribute("package")) {
                                               String packagename = manifestElement.getAttribute("package");
                                               location = packagename.concat(location);
                                           }
                                       }
                                   }
                                   // For example, "com.example.Main" becomes
                                   // app/src/main/java/com/example/Main.java. If neither the .java
                                   // nor the .kt file exists, the .kts path is kept without
                                   // checking it.
                                   String FinalPath = location.replace('.', '/');
                                   FinalPath = "app/src/main/java/" + FinalPath;
                                   File file3 = new File(FinalPath);
                                   LaunchActivitypath = file3.getAbsolutePath();

                                   LaunchActivitypath = LaunchActivitypath + ".java";
                                   File file1 = new File(LaunchActivitypath);
                                   if (file1.exists()) {
                                       System.out.println("file Exists");
                                   }else {
                                       LaunchActivitypath = LaunchActivitypath.replace(".java",".kt");
                                       File file2 = new File(LaunchActivitypath);
                                       if (!file2.exists()) {
                                           LaunchActivitypath = LaunchActivitypath.replace(".kt",".kts");
                                       }
                                   }
                               }

                           }
                       }
                   }

               } catch (Exception e) {
                   // Any failure while parsing or editing stops the task with a GradleException
                   // before the manifest is written, leaving the file as it was.
                   throw new GradleException("Could not integrate " + path, e);
               }

               bufReader.close();
               // The edited text replaces the whole manifest; FileWriter truncates the file before
               // writing.
               FileWriter fstream = new FileWriter(path);
               fstream.write(xml2String);
               fstream.close();
           } catch (IOException e) {
               // An IOException, such as a missing manifest, only prints a message. The task then
               // moves on to the source edit with whatever LaunchActivitypath was found, possibly
               // empty.
               System.out.println("error");
           }
           try {

               // A non-empty startActivity from nvconfig takes precedence over the launcher
               // activity found in the manifest. It is resolved against the working directory like
               // the manifest path.
               if(extension.startActivity !=null && !extension.startActivity.isEmpty()) {
                   File file = new File(extension.startActivity);
                   path2 = file.getAbsolutePath();
               }else{
                   path2 = LaunchActivitypath;
               }

               System.out.println("path 2 " +path2);

               Reader fileReader1 = new FileReader(path2);
               BufferedReader bufReader1 = new BufferedReader(fileReader1);
               StringBuilder sb1 = new StringBuilder();
               String line1 = "";

               while ((line1 = bufReader1.readLine()) != null) {
                   // Lines holding an earlier start call are dropped, and the call is re-added
                   // after every line containing setContentView. Rerunning the task therefore
                   // leaves one call per such line: a file with one setContentView and one earlier
                   // call comes out with exactly one call.
                   if(line1.contains("NvCap.start(")) continue;
                   if (line1.contains("setContentView")) {
                       sb1.append(line1).append("\n").append("\tcom.nvcap.api.rum.NvCap.start(this,\"\");").append("\n");
                   } else {
                       sb1.append(line1).append("\n");
                   }
                   System.out.println("here the value of the line is " + line1);
               }
               System.out.println("Nvcap start called");

               bufReader1.close();

               // Writing starts only after the whole file has been read and the reader closed,
               // since both use the same path and FileWriter truncates it.
               FileWriter fstream1 = new FileWriter(path2);
               fstream1.write(sb1.toString());
               fstream1.close();
           } catch (Exception e) {
               // Any failure here, including an empty or missing path, is printed and the task
               // still completes normally.
               System.out.println("error");
               e.printStackTrace();
           }
       }


        System.out.println("Hello from Task CustomizedTask");
        System.out.println("Value of extension - "+ extension );
    }
}
