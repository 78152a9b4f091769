H东郊
3/m2,/t2.i,false
02,5
I
