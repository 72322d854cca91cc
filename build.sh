#!/usr/bin/env bash
# Builds the app for its host, Robolectric, where Gradle's Android plugin is not to be had:
# copies the AARs, unzips their classes and resources, makes R and the resources apk with aapt,
# and a self-signed certificate for the stand-ins in stubs/. Then runs Maven.
#   bash build.sh test              builds and runs the tests
#   bash build.sh start [items.tsv] starts the app on the stand-ins (default: stubs/portal.tsv)
set -euo pipefail
[ "${1:-}" = start ] && data=$(realpath "${2:-$(dirname "$0")/stubs/portal.tsv}")
cd "$(dirname "$0")"
mvn -q -B -Dstyle.color=never dependency:copy@aars
rm -rf build/libs build/res build/gen build/config && mkdir -p build/libs build/res build/gen build/config/com/android/tools
res=()
for aar in build/aar/*.aar; do
  name=$(basename "$aar" .aar)
  unzip -qo "$aar" classes.jar 'libs/*' 'res/*' -d "build/res/$name" 2>/dev/null || true
  mv "build/res/$name/classes.jar" "build/libs/$name.jar"
  find "build/res/$name" -path '*/libs/*.jar' -exec mv {} build/libs/ \;
  [ -d "build/res/$name/res" ] && res+=(-S "build/res/$name/res")
done
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -m -J build/gen \
  --extra-packages com.google.android.exoplayer2.ui:androidx.media:androidx.core:androidx.recyclerview:com.google.android.gms \
  -F build/resources.ap_
cat > build/config/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/build/resources.ap_
android_custom_package=dream.view
PROPS
if [ ! -f build/standin.p12 ]; then
  keytool -genkeypair -keystore build/standin.p12 -storepass standin -alias standin -keyalg RSA \
    -validity 3650 -dname CN=standin -ext SAN=dns:www.media-portal.example,dns:www.media-channel.example,dns:www.youtube.com,dns:gdata.youtube.com
fi
case "${1:-test}" in
  test) mvn -B test ;;
  start) mvn -q -B test -Dtest=dream.view.host.Start -Dsurefire.failIfNoSpecifiedTests=false -Dportal.data="$data" ;;
esac
