#!/usr/bin/env bash
# Build step (run by Maven in generate-sources, argument: the framework-res.apk to link against).
# Unpacks the AARs that Maven copied to target/aar, puts their classes beside the app's (as an APK
# would carry them), links the app's resources with theirs through aapt, keeps R for the libraries
# only (the app's own R.java is given and pins the same ids through res/values/public.xml), tells
# Robolectric where the packaged resources are, and makes the stub server's TLS certificate.
set -euo pipefail
framework=$1
target=$PWD/target
aar=$target/aar
mkdir -p "$target/classes" "$target/test-classes/com/android/tools"
res=() packages=()
for file in "$aar"/*.aar; do
  name=$(basename "$file" .aar)
  rm -rf "${aar:?}/$name"; unzip -q -o "$file" -d "$aar/$name"
  unzip -q -o "$aar/$name/classes.jar" -d "$target/classes"
  [ -d "$aar/$name/res" ] && res+=(-S "$aar/$name/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/$name/AndroidManifest.xml" | head -n 1)")
done
# androidx.test:monitor belongs to the tests only: surefire adds its classes.jar itself.
unzip -q -o "$target/test-aar/monitor.aar" classes.jar -d "$target/test-aar/monitor"
generated=$target/generated-sources/aapt
rm -rf "$generated"; mkdir -p "$generated"
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -I "$framework" \
  -F "$target/resources.ap_" -J "$generated"
rm -rf "$generated/cn/welvavio/subscription"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=cn.welvavio.subscription
PROPS
tls=$target/stub-tls
if [ ! -f "$tls/truststore.p12" ]; then
  mkdir -p "$tls"
  keytool -genkeypair -alias api.example -keyalg RSA -keysize 2048 -validity 3650 -dname CN=api.example \
    -ext SAN=dns:api.example -keystore "$tls/server.p12" -storetype PKCS12 -storepass stubpass -keypass stubpass
  keytool -exportcert -alias api.example -keystore "$tls/server.p12" -storepass stubpass -file "$tls/api.crt"
  keytool -importcert -noprompt -alias api.example -file "$tls/api.crt" -keystore "$tls/truststore.p12" \
    -storetype PKCS12 -storepass stubpass
fi
