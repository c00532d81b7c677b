set -e
A=target/aar R=target/r S= P= i=0
rm -rf $A $R; mkdir -p $R
x() { i=$((i+1)); d=$A/$i-$(basename $1 .aar); mkdir -p $d $2; unzip -qo $1 -d $d; unzip -qo $d/classes.jar -d $2; }
for f in $T; do x $f target/test-classes; done
for f in $C; do x $f target/classes; [ -d $d/res ] && S="$S -S $d/res"
  [ -s $d/R.txt ] && P=$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml); done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk -J $R --extra-packages ${P#:} -F target/app.ap_
javac --release 8 -d target/classes $(find $R -name R.java)
mkdir -p target/classes/com/android/tools
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
  $PWD/src/main/AndroidManifest.xml $PWD/target/app.ap_ > target/classes/com/android/tools/test_config.properties
