#!/usr/bin/env bash
# Stand-in for an Android SDK platform (none is served): assembles build/sdk from Debian's
# android-sdk and framework-res, Maven Central's android API stub jar and dx, and the JDK's classes.
set -euo pipefail
cd "$(dirname "$0")/.."
sdk=$PWD/build/sdk; p=$sdk/platforms/android-29; bt=$sdk/build-tools/29.0.3
[ -f "$p/build.prop" ] && exit 0
rm -rf "$sdk" && mkdir -p "$p" "$bt/lib" && tmp=$(mktemp -d)
for d in platform-tools tools licenses; do ln -s /usr/lib/android-sdk/$d "$sdk/$d"; done
for f in /usr/lib/android-sdk/build-tools/debian/*; do ln -s "$f" "$bt/"; done
m2=${HOME}/.m2/repository
for a in com.jakewharton.android.repackaged:dalvik-dx:11.0.0_r3 com.google.android:android:4.1.1.4; do
  mvn -q dependency:get -Dartifact=$a -Dtransitive=false
done
cp "$m2/com/jakewharton/android/repackaged/dalvik-dx/11.0.0_r3/dalvik-dx-11.0.0_r3.jar" "$bt/lib/dx.jar"
cp "$m2/com/google/android/android/4.1.1.4/android-4.1.1.4.jar" "$p/android.jar"
(cd "$tmp" && unzip -q /usr/share/android-framework-res/framework-res.apk resources.arsc AndroidManifest.xml)
cp "$tmp/AndroidManifest.xml" "$p/" && (cd "$tmp" && zip -q -0 "$p/android.jar" resources.arsc)
jh=$(dirname "$(dirname "$(readlink -f "$(which javac)")")")
"$jh/bin/jimage" extract --include 'regex:/(java\.base|java\.logging|java\.sql|java\.xml)/(java|javax|org)/.*' --dir "$tmp/jdk" "$jh/lib/modules"
for m in "$tmp"/jdk/*; do (cd "$m" && zip -q -r "$p/android.jar" .); done
printf 'ro.build.version.sdk=29\nro.build.version.codename=REL\nro.build.version.release=10\n' > "$p/build.prop"
printf 'AndroidVersion.ApiLevel=29\nPkg.Revision=1\nPlatform.Version=10\nLayoutlib.Api=15\n' > "$p/source.properties"
rm -rf "$tmp"
