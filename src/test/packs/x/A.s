H测试
3/m1,/t1.i,false
03,3
I
