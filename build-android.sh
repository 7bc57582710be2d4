#!/usr/bin/env bash
# Run by Maven in generate-sources: puts the classes of each AAR on the class path, makes
# com.ic.gfa.R, each library's R and the binary resources with aapt, writes Robolectric's
# test_config.properties and the stub servers' certificate (trusted by the tests' JVM).
set -euo pipefail
framework=$1
cd "$(dirname "$0")"
t=target
mkdir -p $t/aar $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res=() pkgs=()
unpack() { # $1: AAR, $2: class dir; leaves the unpacked folder in d
  d=$t/aar/$(basename "$1" .aar)
  [ -d "$d" ] || unzip -qo "$1" -d "$d"
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d "$2" -x 'META-INF/*'
}
main=$(tr ':' '\n' < $t/aar-main.txt)
for a in $main; do
  unpack "$a" $t/classes
  [ ! -d "$d/res" ] || res+=(-S "$d/res")
  [ ! -s "$d/R.txt" ] || pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
for a in $(tr ':' '\n' < $t/aar-test.txt); do
  grep -qxF "$a" <<< "$main" || unpack "$a" $t/test-classes
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$framework" --extra-packages "$extra" -J $t/generated-sources/r -F $t/app.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/app.ap_
android_custom_package=com.ic.gfa
P
if [ ! -f $t/stub.p12 ]; then
  san=$(awk '{for (i = 2; i <= NF; i++) printf "%sdns:%s", (n++ ? "," : ""), $i}' stubs/hosts)
  keytool -genkeypair -keystore $t/stub.p12 -storetype PKCS12 -storepass stubpass -alias stub \
    -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub -ext "san=$san,ip:127.0.0.1" >/dev/null 2>&1
fi
