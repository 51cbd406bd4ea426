#!/bin/bash
# Unpacks the aars that Maven copied to target/aar (their classes into target/classes) and compiles
# the app's res with theirs by Debian's aapt: R sources, and the resource apk that Robolectric reads.
set -e
cd target
res= packages=
for aar in aar/*.aar; do
  dir=${aar%.aar}
  rm -rf $dir && unzip -q $aar -d $dir
  [ ! -f $dir/classes.jar ] || unzip -qo $dir/classes.jar -d classes
  [ -d $dir/res ] || continue
  # this aapt takes no <id name="x"/> in values
  find $dir/res -name '*.xml' -path '*/values*' -exec sed -i 's|<id name=|<item type="id" name=|g' {} +
  res="$res -S $dir/res"
  packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml)"
done
mkdir -p generated-sources/r test-classes/com/android/tools
main=$(cd ../src/main && pwd)
aapt package -f -m --auto-add-overlay -M $main/AndroidManifest.xml -S $main/res $res -A $main/assets \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages ${packages#:} -J generated-sources/r -F resources.apk
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.garverio.app\n' \
  $main/AndroidManifest.xml $PWD/resources.apk > test-classes/com/android/tools/test_config.properties
