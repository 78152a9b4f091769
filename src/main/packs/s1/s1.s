H青石村
3/m1,/t1.i,false
03,3
<npc1,d,6,3
<shop1,d,10,2
<shop2,d,13,2
<foe1,l,15,10
I
