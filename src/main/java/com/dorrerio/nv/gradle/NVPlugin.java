/*
 * Hooks into Gradle only for projects that already apply the Android application plugin; otherwise
 * apply returns without changing anything. It creates the nvconfig extension and registers two
 * transforms that both receive the android and nvconfig extensions. It also adds NvIntegrationTask
 * and, when possible, makes the build run it automatically.
 */
package com.dorrerio.nv.gradle;

import com.android.build.gradle.AppPlugin;
import com.android.build.gradle.BaseExtension;
import com.dorrerio.nv.transform.NVTransformer;
import com.dorrerio.nv.transform.NVTransformerForJar;

import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.UnknownTaskException;

public class NVPlugin implements Plugin<Project> {
    @Override
    public void apply(Project project) {
        // The check happens at apply time, so the Android application plugin has to be applied
        // before this one to be detected.
        boolean hasAndroid = project.getPlugins().hasPlugin(AppPlugin.class);
          if (!hasAndroid) {
                return;
           }

         NVPluginExtension extension = project.getExtensions().create("nvconfig", NVPluginExtension.class);
        System.out.println("The value of URL is " +extension.authURL );
        BaseExtension android = (BaseExtension)project.getExtensions().getByName("android");
        android.registerTransform(new NVTransformer(android, extension));
        android.registerTransform(new NVTransformerForJar(android, extension));
        project.getTasks().create("NvIntegrationTask", NvIntegrationTask.class );
        System.out.println("NvIntegrationTask  registered");
          try {
          // With preBuild depending on the task, the manifest and source edits run before each
          // build; without preBuild the task only runs when called by name.
          Task preBuild = project.getTasks().getByName("preBuild");
          preBuild.dependsOn(project.getTasks().getByName("NvIntegrationTask"));

     }catch(UnknownTaskException  e){
              System.out.println("preBuild not found and NvIntegrationTask will not be called automatically");
        }



    }
}
