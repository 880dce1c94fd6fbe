#!/usr/bin/env bash
# Run by Maven at generate-resources with the AARs as arguments: puts their classes on the class
# path, packages the manifest and res with aapt for Robolectric, makes the keys (the HTTPS stand-in's
# certificate, the app's signing key and another key) and the signed update packages.
set -euo pipefail
cd "$(dirname "$0")"
mkdir -p target/classes target/aar target/test-classes/com/android/tools target/www/downloads
for aar in "$@"; do
  unzip -oq "$aar" classes.jar -d target/aar
  unzip -oq target/aar/classes.jar -d target/classes
done
resources=(-M src/main/AndroidManifest.xml -S src/main/res -I /usr/share/android-framework-res/framework-res.apk)
aapt package -f "${resources[@]}" -F target/story.apk
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=love.hsdwc.story\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/target/story.apk" > target/test-classes/com/android/tools/test_config.properties

keys=(-storepass changeit -keyalg RSA -validity 3650)
[ -f target/tls.p12 ] || keytool -genkeypair -keystore target/tls.p12 "${keys[@]}" -alias tls -dname CN=story.example \
  -ext SAN=dns:story.example,dns:photos.supabase.example,dns:app.example,dns:bucket.oss-cn-hangzhou.aliyuncs.com
# Made once with the keys: the app's update package (versionCode 2, versionName 1.0.1) signed with
# the app's key, and the same package signed with the other key, as if from somebody else.
if [ ! -f target/app.p12 ]; then
  for alias in app other; do
    keytool -genkeypair -keystore target/app.p12 "${keys[@]}" -alias $alias -dname CN=$alias
    aapt package -f "${resources[@]}" --replace-version --version-code 2 --version-name 1.0.1 -F target/$alias-1.0.1.apk
    jarsigner -keystore target/app.p12 -storepass changeit target/$alias-1.0.1.apk $alias > /dev/null
  done
  keytool -exportcert -keystore target/app.p12 -storepass changeit -alias app -file target/app.cer
  cp target/app-1.0.1.apk target/www/downloads/story-1.0.1.apk
fi
