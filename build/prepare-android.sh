# Unpacks the AARs that Maven copied to target/aar onto the class path, links their res with the app's by aapt
# (R sources in target/r, resources in target/app.ap_) and tells Robolectric where these are.
set -e
m=$PWD/src/main/AndroidManifest.xml
cd target
for a in aar/*.aar; do
  d=${a%.aar}; rm -rf $d; unzip -qo $a -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ ! -f $j ] || unzip -qo $j -d classes; done
  [ -z "$(ls -A $d/res 2>/dev/null)" ] || s+=" -S $d/res"
  p+=:$(grep -o 'package="[^"]*' $d/AndroidManifest.xml | cut -c10-)
done
mkdir -p r test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M $m -S ../src/main/res $s -I /usr/share/android-framework-res/framework-res.apk -J r -F app.ap_ --extra-packages ${p#:}
printf "android_resource_apk=$PWD/app.ap_\nandroid_merged_manifest=$m\nandroid_custom_package=app.rennevex.app_gain_city\n" >test-classes/com/android/tools/test_config.properties
