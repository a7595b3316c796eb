# Unpacks the support library's AARs, puts their classes on the class path and runs Debian's aapt
# over the app's res/ and every AAR's res/, writing R.java for each package and target/resources.ap_.
set -e
T=target; mkdir -p $T/generated-sources/r $T/classes
S=""; P=""
for a in $T/aar-files/*.aar; do n=$(basename $a .aar); mkdir -p $T/aar/$n; (cd $T/aar/$n && unzip -qo ../../../$a); done
for d in $T/aar/*/; do
  [ -f $d/classes.jar ] && (cd $T/classes && unzip -qo ../../$d/classes.jar -x 'META-INF/*')
  if [ -d $d/res ] && [ -n "$(ls -A $d/res)" ]; then S="$S -S $d/res"; pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1); P="$P:$pkg"; fi
done
A=""; [ -d src/main/assets ] && A="-A src/main/assets"
aapt package -f -m --auto-add-overlay --extra-packages "${P#:}" -M src/main/AndroidManifest.xml -S src/main/res $S $A \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_
mkdir -p $T/test-classes/com/android/tools
{ printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.mivorio.dev455392.app656479\n' \
    "$PWD/$T/resources.ap_" "$PWD/src/main/AndroidManifest.xml"
  [ -d src/main/assets ] && printf 'android_merged_assets=%s\n' "$PWD/src/main/assets"; true; } > $T/test-classes/com/android/tools/test_config.properties
