/*
 * Loads JSON instrumentation profiles into two lists and answers whether a package, class or
 * method should be instrumented. Packages with instrFlag true form the white list and the rest the
 * black list. Lookups match a package entry by substring and cache the last package and class
 * found, so each query can steer the next one on the same instance. The application class name is
 * kept apart, in a static field shared by all instances.
 */
package com.dorrerio.nv.profile;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class InstrumentProfileUtil {

    Gson gson = new Gson();

    /**
     * Entries accumulate across load calls until clear() empties them.
     */
    List<InstrumentPackage> blackListPackages = new ArrayList<InstrumentPackage>();
    List<InstrumentPackage> whiteListPackages = new ArrayList<InstrumentPackage>();

    /**
     * Cache of the last match: lastPackage is returned whenever a queried name contains its name,
     * and lastClass is reused by the three-argument check when the simple names agree.
     */
    InstrumentPackage lastPackage; 
    InstrumentClass lastClass;
    InstrumentMethod lastMethod;

    static String applicationClassName = null;

    public void clear() {
        blackListPackages.clear();;
        whiteListPackages.clear();;
        lastPackage = null; 
        lastClass = null;
        lastMethod = null;
    }

    public void load(List<String> files) {
        files.forEach((name) -> {

        String fileName = name;

        System.out.println("loading instrument profile - "+ fileName);

        File file = new File(fileName);
        // A name not found as given is retried under "app/assets/". If that is also missing, the
        // file is skipped with a message rather than an error.
        if (!file.exists()) {
          fileName = "app/assets/"+fileName;
          file = new File(fileName);
          if(!file.exists()) {
              System.err.println("Instrument profile not present - " + fileName);
              return;
           }
        }
    
         // An IOException skips only this file; entries from files loaded earlier are kept.
         try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), "UTF-8"))) {
         List<InstrumentPackage> packages = gson.fromJson(br, new TypeToken<List<InstrumentPackage>>(){}.getType());
         // An empty or blank file parses to null: it holds no entries.
         if (packages == null) packages = new ArrayList<>();
         
         //filteOut inactive packages and classes 
         packages = filterPackages(packages);
         System.out.println("Total entries in profile - " + fileName +" are - "+ packages.size());

         for(InstrumentPackage packaze: packages) {
            if(packaze.instrFlag) {
               whiteListPackages.add(packaze);
            } else {
              blackListPackages.add(packaze);
            }
         }
       } catch(IOException e) { 
            System.err.println("Instrument profile - " + fileName + " is corrupted");  
      }
      });
      System.out.println("Profile Loaded. WhiteList entries - "+  whiteListPackages.size() + ", blacklist Entries - " + blackListPackages.size());
   }

    List<InstrumentPackage> filterPackages(List<InstrumentPackage> packages) {

      List<InstrumentPackage> filterPackages = new ArrayList<>();;
      for(InstrumentPackage packaze: packages) {
          // Inactive packages and those whose names start with any of the three listed prefixes
          // are dropped. Kept packages have their class lists, and each class its method list,
          // replaced by the active entries only, which changes the parsed objects in place.
          if(packaze.active && ! packaze.name.startsWith("com.dorrerio") && !packaze.name.startsWith("com.nvcap")  && !packaze.name.startsWith("collector")) {
             packaze.clazz = filterClass(packaze.clazz);  
             filterPackages.add(packaze);
          }
      }
      
      return filterPackages;
    
    }

    List<InstrumentClass>  filterClass (List<InstrumentClass> classes) {
      List<InstrumentClass> filterClasses = new ArrayList<>();;
      for(InstrumentClass clazz: classes) {
          if(clazz.active) {
             clazz.methods = filterMethod(clazz.methods);  
             filterClasses.add(clazz);
          }
      }
      
      return filterClasses;

    }

    List<InstrumentMethod> filterMethod(List<InstrumentMethod> methods) {
      List<InstrumentMethod> filterMethods = new ArrayList<>();;
      for(InstrumentMethod method: methods) {
          if(method.active) {
             filterMethods.add(method);
          }
      }
      return filterMethods;
    }


    InstrumentPackage getPackage(String packaze) {

      // An empty name returns null without touching the cache.
      if(packaze.equals("")) return null;

      //last package 
      if(lastPackage != null) {
          // Matching is by containment, so "com.example.ui" matches an entry named "com.example".
          // The cached entry is checked before either list, so it wins over list order.
          if( packaze.contains(lastPackage.name)) return lastPackage;
      }
      
      // On a cache miss both caches are reset, so lastClass always belongs to lastPackage.
      lastPackage = null;
      lastClass = null;

      //Look in black list
      for(InstrumentPackage packageb : blackListPackages) {
          if (packaze.contains(packageb.name)) {
               lastPackage = packageb;
               return packageb;
           }
      }

      //Look in  white list
      for(InstrumentPackage packagew : whiteListPackages) {
          if (packaze.contains(packagew.name)) {
              lastPackage = packagew; 
              return packagew;
            }
       }

      return null;
    }


    public boolean isInstrEnable(String packaze){

       InstrumentPackage packageEntry = getPackage(packaze);  

       //Instrumentation not enabled for this package
       if (packageEntry == null) {
          return false;  
       }

       // if Package flag is false, && class not specified return false       
       if (!packageEntry.instrFlag && packageEntry.clazz.size() == 0) {
             return false;
        }

      return true;
   }

   public  boolean isInstrEnable(String packaze, String clazz) {
       InstrumentPackage packageEntry = getPackage(packaze);

      if (packageEntry == null) {
             //package is in neither list
          return false;
      }

      // With no classes listed the package flag decides. A listed class with methods returns true,
      // since some of its methods may still qualify. An unlisted class gets the flag's opposite:
      // in a white-list package listing only Main, Main is enabled and Other is not.
      if (packageEntry.clazz.size() == 0) {
            return packageEntry.instrFlag;  
      }

      for(InstrumentClass clazzEntry : packageEntry.clazz) {
           if(clazz.equals(getClassName(clazzEntry.name))) {
                   lastClass = clazzEntry;
                   if (clazzEntry.methods.size() == 0) 
                         return packageEntry.instrFlag;
                   return true;
            }
      }
      
      if(!packageEntry.instrFlag) return true;
      return false; 
  }


   /**
    * "com.example.Main" gives "Main"; a name without a dot is returned whole.
    */
   public String  getClassName(String fqClassName) {
           int idx = fqClassName.lastIndexOf(".");

           if( idx == -1) return fqClassName;
           return fqClassName.substring(idx+1);
  }

   public  boolean isInstrEnableFQC(String fqClassName) {
      String className = null;
      String packageName = "";
      
      int idx = fqClassName.lastIndexOf(".");

      // With no dot the package part stays empty, and getPackage returns null for it, so the class
      // is reported disabled.
      if( idx == -1) {
           className = fqClassName;
      } else {
           packageName = fqClassName.substring(0, idx);
           className = fqClassName.substring(idx + 1);
       }
    
       return isInstrEnable(packageName, className);
    }
   public boolean isInstrEnableFQC(String fqClassName, String method) {
      String className = null;
      String packageName = "";

      int idx = fqClassName.lastIndexOf(".");

      if( idx == -1) {
           className = fqClassName;
      } else {
           packageName = fqClassName.substring(0, idx);
           className = fqClassName.substring(idx + 1);
      }
      return isInstrEnable(packageName, className, method);
    }


   public boolean isInstrEnable(String packaze, String clazz, String method){
      InstrumentClass classEntry = null;
      InstrumentPackage packageEntry = getPackage(packaze);

      if (packageEntry == null) {
          //package is in neither list
          return false;
      }

      if(packageEntry.clazz.size() == 0) return packageEntry.instrFlag;

      //from last class  
      if (lastClass != null && getClassName(lastClass.name).equals(clazz)) {
              classEntry = lastClass;
          } else {

              //Lookup
           for(InstrumentClass clazz1 : packageEntry.clazz) {
                      if (getClassName(clazz1.name).equals(clazz)) {
                            classEntry = lastClass = clazz1;
                            break;
                    }
            }
      }
      
      //class not listed in the package
      if(classEntry == null) {
           if(! packageEntry.instrFlag) return true;
           return false;
      }

      // Listed methods follow the package flag and unlisted ones get its opposite, so a black-list
      // entry names the methods to skip and a white-list entry the methods to keep.
      if (classEntry.methods.size() == 0) return packageEntry.instrFlag;

      for(InstrumentMethod method1 : classEntry.methods) {
              if (method1.name.equals(method)) return packageEntry.instrFlag;
      }

      if (! packageEntry.instrFlag) return true;
      return false;
   }

   public static String getApplicationClassName() {
           return applicationClassName;
   }  

   /**
    * Static, so the value set while the manifest is processed is seen by every instance in the
    * same JVM.
    */
   public static void setApplicationClassName(String applicationClassName) {
       InstrumentProfileUtil.applicationClassName = applicationClassName;
   }
}
