3/m2.map,/tiles.png,/fb1.png
06,7
<dog,d,6,5,0,0
H客栈
I
