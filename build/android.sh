#!/bin/bash
# Build step run by Maven (generate-sources): unpacks the support AARs and the
# pull-to-refresh apklib (its sources go to the compile), makes R.java and
# the resource apk with Debian's aapt, writes Robolectric's test config, and builds the
# native stand-in library of stubs/native and the comic server's certificate.
set -euo pipefail
base="$(cd "$(dirname "$0")/.." && pwd)"
target="${1:-$base/target}"
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/native"
rm -rf "$target/generated-sources/apklib"; mkdir -p "$target/generated-sources/apklib"

res_args=(-S "$base/src/main/res")
packages=net.nornevo.view
for aar in "$target"/aars/*.aar "$target"/aars/*.apklib; do
  name=$(basename "${aar%.*}")
  dir="$target/aars/$name"
  rm -rf "$dir"; mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  if [ -d "$dir/src" ]; then
    # An apklib: its sources are compiled with the app's, but for the web views, which
    # need FloatMath (gone from SDK 35) and which the app does not use.
    cp -r "$dir/src/." "$target/generated-sources/apklib/"
    find "$target/generated-sources/apklib" -name 'PullToRefreshWebView*.java' -delete
  fi
  # Classes of test-only AARs (androidx.test) go to the test class path.
  case "$name" in
    androidx.test*) out="$target/test-classes" ;;
    *) out="$target/classes" ;;
  esac
  # Exit 11: the jar holds nothing outside META-INF (support-v4 is only a group of others).
  [ ! -f "$dir/classes.jar" ] || unzip -q -o "$dir/classes.jar" -d "$out" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && [ "$out" = "$target/classes" ]; then
    res_args+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    packages="$packages:$pkg"
  fi
done

aapt package -f -m --auto-add-overlay -J "$target/generated-sources/r" \
  -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" -I "$framework" \
  --extra-packages "$packages" -F "$target/resources.ap_"

mkdir -p "$base/src/main/assets"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=net.nornevo.reader
PROPS

# Certificate of the comic server stand-in (stubs/server); the test run trusts it by a setting.
if [ ! -f "$target/comicserver.p12" ]; then
  keytool -genkeypair -alias comicserver -keyalg RSA -keysize 2048 -dname CN=localhost \
    -ext SAN=dns:localhost,ip:127.0.0.1 -validity 3650 -storetype PKCS12 \
    -keystore "$target/comicserver.p12" -storepass comicserver -keypass comicserver 2>/dev/null
fi

if ls "$base"/stubs/native/*.c >/dev/null 2>&1; then
  java_home=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
  gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
    -o "$target/native/libp7zip-jni.so" "$base"/stubs/native/*.c -larchive
fi
