# Run by exec-maven-plugin: puts the AARs' classes in target/classes, links the resources with
# aapt into target/app.ap_ and compiles the AARs' R classes. The app's own R is the committed R.java.
set -e
cd target
rm -rf aar-x gen
mkdir -p aar-x classes gen
res=
pkgs=
for a in aar/*.aar; do
    d=aar-x/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d classes; fi
    if [ -d "$d/res" ]; then res="$res -S $d/res"; fi
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${pkgs#:}" -J gen -F app.ap_
rm -r gen/com/example
javac -nowarn -d classes $(find gen -name R.java)
